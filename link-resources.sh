#!/usr/bin/env bash
# Called by pom.xml (generate-sources) with the build directory: unpacks each support-library AAR
# that Maven copied to <build>/aar, puts its classes on the class path, and links R and the
# resource package with aapt.
set -e
cd "$(dirname "$0")"
out=${1:-$PWD/target}
mkdir -p "$out/classes" "$out/generated-sources/r"
res=''; pkgs=''
for aar in "$out"/aar/*.aar; do
  d=${aar%.aar}; mkdir -p "$d"; (cd "$d" && jar xf "$aar")
  [ -f "$d/classes.jar" ] && (cd "$out/classes" && jar xf "$d/classes.jar")
  if [ -d "$d/res" ]; then
    res="$res -S $d/res"
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    pkgs="$pkgs${pkgs:+:}$p"
  fi
done
rm -rf "$out/classes/META-INF"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs" \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"
