#!/bin/sh
# Build step run by Maven (exec-maven-plugin): unpacks the AARs that maven-dependency-plugin copied to
# target/aars (classes into target/classes, res/ for aapt), then runs Debian's aapt, which writes R for
# the app and for the support packages whose R the library reads, and target/resources.apk (with the
# assets, which aapt stores uncompressed, so openFd works) that Robolectric loads.
set -e
cd "$(dirname "$0")"
mkdir -p target/classes target/generated-sources/r
res=""
for aar in target/aars/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir"
    unzip -q "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d target/classes; fi
    if [ -d "$dir/res" ]; then res="$res -S $dir/res"; fi
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res $res -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout \
    -J target/generated-sources/r -F target/resources.apk
