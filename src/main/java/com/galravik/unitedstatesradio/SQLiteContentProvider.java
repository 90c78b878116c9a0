/*
 * Abstract ContentProvider base whose only state is a per-thread Boolean flag.
 */
package com.galravik.unitedstatesradio;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

  private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
