#!/usr/bin/env bash
# Called by Maven (generate-sources): installs Capacitor from npm, unpacks the AARs that Maven
# copied to target/aars, compiles all resources with aapt and points Robolectric at them.
set -euo pipefail
cd "$(dirname "$0")"
npm install --no-audit --no-fund --loglevel=error
cap=node_modules/@capacitor/android/capacitor/src/main
out=target
res=(-S src/main/res -S $cap/res)
packages=com.getcapacitor.android
mkdir -p $out/classes $out/generated-sources/r $out/test-classes/com/android/tools
for aar in $out/aars/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $out/classes
    if [ -d "$dir/res" ]; then
        # aapt v1 does not know <id name="..."/> in values files.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$dir/res")
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $cap/assets \
    -I /usr/share/android-framework-res/framework-res.apk -F $out/res.apk \
    -J $out/generated-sources/r --extra-packages $packages
# The app's own R.java is hand-written.
rm $out/generated-sources/r/com/sydarex/ende/R.java
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/$out/res.apk" \
    "$PWD/src/main/AndroidManifest.xml" > $out/test-classes/com/android/tools/test_config.properties
