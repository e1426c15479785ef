#!/bin/sh
# Build step (run by exec-maven-plugin): unpacks each AAR that copy-dependencies put in target/aar,
# links the app's and the libraries' resources with aapt, and compiles every R class into target/classes.
set -e
cd target
mkdir -p classes gen
S="-S ../src/main/res" P=""
for a in aar/*.aar; do
  d=${a%.aar}; rm -rf $d; unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d classes
  [ -n "$(ls $d/res 2>/dev/null)" ] && S="$S -S $d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  P="$P:$p"
done
aapt package -f -m --auto-add-overlay --extra-packages ${P#:} -M ../src/main/AndroidManifest.xml $S \
  -I /usr/share/android-framework-res/framework-res.apk -J gen -F app.ap_
javac -nowarn -d classes $(find gen -name '*.java')
mkdir -p classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' $PWD/app.ap_ $(cd ..; pwd)/src/main/AndroidManifest.xml \
  > classes/com/android/tools/test_config.properties
