#!/usr/bin/env bash
# Build step that Maven can't do for an Android app: puts each AAR's classes on the class paths and
# links the app's manifest, resources and assets with the AARs' resources into target/resources.ap_
# (Debian's aapt), writing the R classes and Robolectric's test_config.properties.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

res=()
for aar in "$T"/aars/main/*.aar "$T"/aars/test/*.aar; do
    [ -f "$aar" ] || continue
    dir="$T/aar-unpacked/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    case "$aar" in */test/*) out="$T/test-classes" ;; *) out="$T/classes" ;; esac
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out" -x 'META-INF/*'
    if [ "$out" = "$T/classes" ] && [ -d "$dir/res" ]; then
        # aapt1 knows neither <id name=…/> nor android:lStar (absent from framework-res.apk)
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
            -e 's/<id name=/<item type="id" name=/g' -e 's#</id>#</item>#g' -e '/android:lStar/d' {} +
        res+=(-S "$dir/res")
    fi
done

aapt package -f -m --auto-add-overlay \
    --extra-packages androidx.activity:androidx.core:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup:androidx.swiperefreshlayout \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_"

echo "android_resource_apk=$(pwd)/$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
