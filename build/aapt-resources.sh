#!/usr/bin/env bash
# Packages the app's resources with those of every downloaded AAR through Debian's aapt (aapt1) and
# the platform's framework-res.apk, producing:
#   $out/resources.apk         resource table + compiled manifest (read by Robolectric)
#   $out/AndroidManifest.xml   the app manifest as merged (lines marked tools:node="remove" dropped)
#   $gen/**/R.java             an R class for every library package (the libraries read them at run
#                              time); the project's own R classes are checked in, so aapt's copies
#                              of com.valdario.nextlimit.R and androidx.viewpager.R are left out
#   $testout/com/android/tools/test_config.properties   where Robolectric finds the above
# Nothing is redone while the inputs are older than the stamp.
set -euo pipefail
aars=$1 main=$2 out=$3 gen=$4 testout=$5
framework=/usr/share/android-framework-res/framework-res.apk
own_packages='com.valdario.nextlimit androidx.viewpager'
stamp=$out/.stamp
config=$testout/com/android/tools/test_config.properties

if [ -e "$stamp" ] && [ -e "$config" ] &&
  [ -z "$(find "$aars" "$main/res" "$main/AndroidManifest.xml" "$0" -newer "$stamp" | head -1)" ]; then
  exit 0
fi
rm -rf "$out" "$gen"
mkdir -p "$out/libs" "$out/platform/res/values" "$gen" "$(dirname "$config")"

# Library res folders, with the two rewrites aapt1 needs: <id name=.../> and android:lStar (API 31).
res_args=() packages=()
for aar in "$aars"/*.aar; do
  lib=$out/libs/$(basename "$aar" .aar)
  unzip -qo "$aar" 'res/*' AndroidManifest.xml -d "$lib" 2>/dev/null || true
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -1)")
  [ -d "$lib/res" ] || continue
  find "$lib/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
    -e '/<attr name="android:lStar"\/>/d' -e 's/ android:lStar="[^"]*"//g' {} +
  res_args+=(-S "$lib/res")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vxF -f <(tr ' ' '\n' <<<"$own_packages") | paste -sd:)

# framework-res.apk is API 29: android:dataExtractionRules (API 31) gets its platform id from a
# one-attribute table laid over the framework package.
cat >"$out/platform/AndroidManifest.xml" <<'EOF'
<manifest package="android" />
EOF
cat >"$out/platform/res/values/attrs.xml" <<'EOF'
<resources>
    <attr name="dataExtractionRules" format="reference" />
    <public type="attr" name="dataExtractionRules" id="0x0101063e" />
</resources>
EOF
aapt package -f -x -M "$out/platform/AndroidManifest.xml" -S "$out/platform/res" -F "$out/platform.apk"

sed '/tools:node="remove"/d' "$main/AndroidManifest.xml" >"$out/AndroidManifest.xml"
# --debug-mode: this is a debug build (BuildConfig.BUILD_TYPE), whose manifest is debuggable.
aapt package -f -m --debug-mode --auto-add-overlay --non-constant-id \
  -M "$out/AndroidManifest.xml" -S "$main/res" "${res_args[@]}" \
  -I "$framework" -I "$out/platform.apk" --extra-packages "$extra" \
  -F "$out/resources.apk" -J "$gen" 2>"$out/aapt.log" || { cat "$out/aapt.log" >&2; exit 1; }
# The overlaid attribute table makes libandroidfw warn about its size; anything else is shown.
grep -v -e '^ResourceType W' -e 'resource #0101063e' "$out/aapt.log" >&2 || true
for package in $own_packages; do
  rm -f "$gen/${package//.//}/R.java"
done
find "$gen" -type d -empty -delete

cat >"$config" <<EOF
android_merged_manifest=$out/AndroidManifest.xml
android_resource_apk=$out/resources.apk
android_custom_package=com.valdario.nextlimit
EOF
touch "$stamp"
