#!/usr/bin/env bash
# Unpacks the AARs that Maven fetched into target/aar, puts their classes on the class path, and has
# aapt package the manifest, the res and assets of the app, Capacitor and the AARs into the resource
# apk that Robolectric loads (target/app.apk), writing R for Capacitor and each AAR with resources.
set -e
cd "$(dirname "$0")"
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S $cap/res)
packages=com.getcapacitor.android
mkdir -p target/classes target/generated-sources/r
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  [ ! -f "$dir/classes.jar" ] || unzip -q -o "$dir/classes.jar" -d target/classes
  if [ -d "$dir/res" ]; then
    # aapt knows ids only in the long form <item type="id" .../>.
    find "$dir/res" -path "*/values*/*.xml" -exec sed -i 's/<id name=/<item type="id" name=/' {} +
    res+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets -A $cap/assets \
  -I target/aar/android-all-14-robolectric-10818077.jar -J target/generated-sources/r \
  --custom-package "${packages%%:*}" --extra-packages "${packages#*:}" -F target/app.apk
