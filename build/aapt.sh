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
t=${1:-$base/target} main=$base/src/main
FRAMEWORK=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] || { echo "aapt.sh: needs Debian's aapt and android-framework-res" >&2; exit 1; }

# Several builds may share target/ (parallel runs): AARs are unpacked once, and aapt writes into a
# folder of its own whose results are then moved into place.
mkdir -p "$t/aar-res" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=(-S "$main/res")
pkgs=(com.ixberio.roomfinder.library com.ixberio.v4.library com.ixberio.roomdisplay.v6.library)
for aar in "$t"/aar/*/*.aar; do
  x=$t/aar-res/$(basename "$aar" .aar)
  dest=$t/classes
  case $aar in */aar/test/*) dest=$t/test-classes ;; esac
  if [ ! -f "$x.unpacked" ]; then
    unzip -qo "$aar" -d "$x"
    [ ! -f "$x/classes.jar" ] || unzip -qo "$x/classes.jar" -d "$dest"
    # this aapt rejects <id name=.../> and knows no android:lStar (API 31; framework-res is API 29)
    [ ! -d "$x/res" ] || find "$x/res" -path '*/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
    touch "$x.unpacked"
  fi
  [ "$dest" = "$t/classes" ] || continue
  [ ! -d "$x/res" ] || res+=(-S "$x/res")
  pkg=$(grep -o 'package="[^"]*"' "$x/AndroidManifest.xml" | cut -d'"' -f2)
  if [ -s "$x/R.txt" ] && [ ! -f "$main/java/${pkg//.//}/R.java" ]; then pkgs+=("$pkg"); fi
done
assets=()
[ ! -d "$main/assets" ] || assets=(-A "$main/assets")
extra=$(IFS=:; echo "${pkgs[*]}")
tmp=$(mktemp -d "$t/aapt.XXXXXX")
aapt package -f -m --auto-add-overlay -M "$main/AndroidManifest.xml" -I "$FRAMEWORK" "${res[@]}" "${assets[@]}" \
  -J "$tmp" -F "$tmp/resources.ap_" --extra-packages "$extra"
mv -f "$tmp/resources.ap_" "$t/resources.ap_"
cp -r "$tmp/." "$t/generated-sources/r/"
rm -rf "$tmp"

cat > "$tmp.properties" <<EOF
android_resource_apk=$t/resources.ap_
android_merged_manifest=$main/AndroidManifest.xml
android_custom_package=com.ixberio.roomfinder
EOF
mv -f "$tmp.properties" "$t/test-classes/com/android/tools/test_config.properties"
