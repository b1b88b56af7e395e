#!/bin/bash
# Build step run by Maven (generate-sources): fetches Cordova's framework source (npm cordova-android)
# and its Whitelist plugin (npm cordova-plugin-whitelist),
# unpacks the AARs onto the class path and makes R and target/resources.ap_ with Debian's aapt.
set -e
cd "$(dirname "$0")/.."
T=target
CORDOVA=9.1.0
WHITELIST=1.3.5
if [ ! -d .cordova/package/framework/src ]; then
  mkdir -p .cordova
  (cd .cordova && tar xzf "$(npm pack -q cordova-android@$CORDOVA)")
fi
if [ ! -d .cordova/whitelist/package/src/android ]; then
  mkdir -p .cordova/whitelist
  (cd .cordova/whitelist && tar xzf "$(npm pack -q cordova-plugin-whitelist@$WHITELIST)")
fi
mkdir -p $T/aar $T/classes $T/test-classes $T/assets $T/generated-sources/r
RES="-S src/main/res"
PKGS="com.zalrevio.core:com.zalrevio.libwebview:com.zalrevio.library_doc_preview:com.zalrevio.library_photo:com.zalrevio.library_medio:com.zalrevio.watermarkcamera:com.zhihu.matisse"
for aar in $T/aars/*.aar; do
  d=$T/aar/$(basename "$aar" .aar)
  [ -d "$d" ] || unzip -qo "$aar" -d "$d"
  dest=$T/classes
  case "$d" in */monitor-*|*/espresso-*) dest=$T/test-classes ;; esac
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
  done
  [ -d "$d/res" ] && RES="$RES -S $d/res"
  PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
# Kotlin's compiler leaves target/classes off its class path: it gets the AARs' classes as a jar.
jar cf $T/aar-classes.jar -C $T/classes .
cp -r src/main/assets/. $T/assets/
mkdir -p $T/assets/www
cp .cordova/package/bin/templates/project/assets/www/cordova.js $T/assets/www/
# ydgcxt's SplashActivity unpacks the web app from assets/www.zip (a top-level www/).
jar cfM $T/assets/www.zip -C $T/assets www
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml $RES \
  -A $T/assets -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$PKGS" -F $T/resources.ap_
