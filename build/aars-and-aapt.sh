#!/usr/bin/env bash
# Explodes the library AARs (classes onto both class paths, res and assets to aapt), makes R with
# Debian's aapt, and writes the config through which Robolectric finds the app.
# Called by Maven (pom.xml) with the build directory and framework-res.apk.
set -e
t="$1"
rm -rf $t/exploded $t/assets $t/generated-sources/r
mkdir -p $t/exploded $t/assets $t/generated-sources/r $t/classes $t/test-classes/com/android/tools
res=(); pkgs=()
for a in $t/aars/main/*.aar; do
  n=$t/exploded/$(basename $a .aar); unzip -qo $a -d $n
  unzip -qo $n/classes.jar -d $t/classes -x 'META-INF/*'
  for j in $n/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $t/classes -x 'META-INF/*'; done
  [ -d $n/assets ] && cp -r $n/assets/. $t/assets/
  if [ -n "$(ls -A $n/res 2>/dev/null)" ]; then
    res+=(-S $n/res); pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $n/AndroidManifest.xml | head -1))
  fi
done
for a in $t/aars/test/*.aar; do unzip -p $a classes.jar > $t/tmp.jar; unzip -qo $t/tmp.jar -d $t/test-classes -x 'META-INF/*'; done
rm -f $t/tmp.jar
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$2" -S src/main/res ${res[@]} -A $t/assets -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages $(IFS=:; echo "${pkgs[*]}")
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=co.galvoza.smartro\n' $PWD/src/main/AndroidManifest.xml $t/resources.ap_ > $t/test-classes/com/android/tools/test_config.properties
