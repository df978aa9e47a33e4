#!/usr/bin/env bash
# Links the app's resources with Debian's aapt (v1): src/main/res, the uCrop stand-in's res and every
# AAR's res unpacked by libs/unpack.sh. Writes target/resources.ap_ for Robolectric and the R classes
# of the libraries under target/generated-sources/r; the app's own R stays the committed one.
set -euo pipefail
top=$1
target=$2
libs="$top/libs/target/res"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/ext/res/values" "$target/generated-sources/r"

# framework-res (API 29) lacks android:lStar, which core 1.10+ uses: a second android package adds it
# at the id android-all 15 gives it.
cat > "$target/ext/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > "$target/ext/res/values/public.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$target/ext/AndroidManifest.xml" -S "$target/ext/res" -F "$target/android-ext.apk" 2>/dev/null

# aapt v1 knows the foreground service types of API 29 only: it links a copy of the manifest
# without remoteMessaging (API 34), which the device reads from the real one.
sed 's/|remoteMessaging//' "$top/src/main/AndroidManifest.xml" > "$target/AndroidManifest.xml"
rm -f "$target/resources.ap_"
dirs=(-S "$top/src/main/res" -S "$top/stubs/ucrop/res")
packages=com.yalantis.ucrop
for res in $(ls -d "$libs"/*/ | sort); do dirs+=(-S "$res"); done
for package in "$libs"/*.package; do packages="$packages:$(cat "$package")"; done
aapt package -f -m --auto-add-overlay -M "$target/AndroidManifest.xml" \
  -I "$framework" -I "$target/android-ext.apk" "${dirs[@]}" -A "$top/src/main/assets" \
  --extra-packages "$packages" -J "$target/generated-sources/r" -F "$target/resources.ap_" 2>&1 \
  | grep -v "is beyond type entryCount" || true
[ -f "$target/resources.ap_" ]
rm -f "$target/generated-sources/r/pr/com/prono/android/R.java"
