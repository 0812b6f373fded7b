#!/usr/bin/env bash
# Build step (run by Maven in generate-sources), given the target folder: unpacks each AAR that
# Maven copied to target/aar, puts its classes.jar classes on the class path (androidx.test's
# on the tests' one alone), and runs aapt once over the app's resources and the AARs'
# to make R.java for the app and the support packages, and the resources apk Robolectric loads.
set -euo pipefail
target=$1
app=$(cd "$(dirname "$0")/.." && pwd)
cd "$target/aar"
res=()
for aar in *.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"
  python3 -m zipfile -e "$aar" "$dir"
  case $dir in androidx.test*) out=test-classes ;; *) out=classes ;; esac
  [ -f "$dir/classes.jar" ] && python3 -m zipfile -e "$dir/classes.jar" "$target/$out"
  [ -d "$dir/res" ] && res+=(-S "$target/aar/$dir/res")
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.v7.recyclerview:android.support.coordinatorlayout \
  -M "$app/src/main/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
  -S "$app/src/main/res" "${res[@]}" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
