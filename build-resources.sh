#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the AndroidX AARs' classes on the class path, compiles the
# resources with Debian's aapt into target/app.ap_ for Robolectric, and makes the forum stand-in's
# self-signed certificate (target/forum.p12, also the tests' trust store).
set -eo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar-x $T/gen $T/lstar && mkdir -p $T/aar-x $T/gen $T/lstar/res/values $T/classes/com/android/tools
sources=() packages=()
for aar in $T/aar/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes
  done
  if [ -d "$d/res" ]; then
    # aapt1 reads no <id name="x"/>
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' {} +
    sources+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

# android:lStar (API 31), which androidx.core declares, is missing from Debian's framework-res (API 29)
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $T/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $T/lstar/res/values/attrs.xml
aapt package -f -x -M $T/lstar/AndroidManifest.xml -S $T/lstar/res -I $FRAMEWORK -F $T/lstar.ap_ 2>&1 | sed '/^ResourceType W/d'

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${sources[@]}" \
  -I $FRAMEWORK -I $T/lstar.ap_ -J $T/gen -F $T/app.ap_ --extra-packages "$(IFS=:; echo "${packages[*]}")" 2>&1 | sed '/^ResourceType W/d'
rm $T/gen/com/example/wecf/R.java   # the app's R is the hand-written src/main/java/com/example/wecf/R.java
find $T/gen -name R.java | xargs javac -nowarn -d $T/classes
echo "android_resource_apk=$PWD/$T/app.ap_" > $T/classes/com/android/tools/test_config.properties

[ -f $T/forum.p12 ] || keytool -genkeypair -alias forum -keyalg RSA -validity 3650 -storetype PKCS12 \
  -dname CN=forum.sample-forum.example -ext SAN=dns:forum.sample-forum.example \
  -keystore $T/forum.p12 -storepass changeit -keypass changeit
