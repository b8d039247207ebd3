#!/usr/bin/env bash
# Run by Maven (generate-sources). Does what Maven can't for Android:
# - unpacks the AARs that copy-dependencies put in target/aar/<scope>/ (removed after, so that no
#   stale version stays): classes into target/classes (test-scope ones, e.g. androidx.test:monitor,
#   into target/test-classes), the rest into target/aar-res;
# - compiles src/main/res (+ the AARs' res, + src/main/assets) with Debian's aapt into
#   target/resources.ap_ and R.java (target/generated-sources/r) for the manifest's package, the
#   library packages and every AAR that has R fields (R.txt), except a package whose R.java the
#   project keeps itself under src/main/java (androidx.cardview);
# - writes com/android/tools/test_config.properties for Robolectric (binary resources).
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t=$base/target main=$base/src/main
FRAMEWORK=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] || { echo "aapt.sh: needs Debian's aapt and android-framework-res" >&2; exit 1; }

rm -rf "$t/aar-res" "$t/generated-sources/r"
mkdir -p "$t/aar-res" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=(-S "$main/res")
pkgs=(com.ixberio.roomfinder.library com.ixberio.v4.library com.ixberio.roomdisplay.v6.library)
for aar in "$t"/aar/*/*.aar; do
  x=$t/aar-res/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$x"
  dest=$t/classes
  case $aar in */aar/test/*) dest=$t/test-classes ;; esac
  [ ! -f "$x/classes.jar" ] || unzip -qo "$x/classes.jar" -d "$dest"
  [ "$dest" = "$t/classes" ] || continue
  if [ -d "$x/res" ]; then
    # this aapt rejects <id name=.../> and knows no android:lStar (API 31; framework-res is API 29)
    find "$x/res" -path '*/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
    res+=(-S "$x/res")
  fi
  pkg=$(grep -o 'package="[^"]*"' "$x/AndroidManifest.xml" | cut -d'"' -f2)
  if [ -s "$x/R.txt" ] && [ ! -f "$main/java/${pkg//.//}/R.java" ]; then pkgs+=("$pkg"); fi
done
assets=()
[ ! -d "$main/assets" ] || assets=(-A "$main/assets")
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$main/AndroidManifest.xml" -I "$FRAMEWORK" "${res[@]}" "${assets[@]}" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_" --extra-packages "$extra"
rm -rf "$t/aar"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$t/resources.ap_
android_merged_manifest=$main/AndroidManifest.xml
android_custom_package=com.ixberio.roomfinder
EOF
