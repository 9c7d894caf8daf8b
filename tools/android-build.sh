#!/bin/bash
# Build step run by pom.xml: the AARs' classes (Maven puts no AAR on a class path; the test-only
# ones from androidx.test go to target/test-aar-classes, on the test class path), R.java and the resources apk (with Robolectric's test_config) from
# src/main/res and the unpacked AARs' res, by Debian's aapt; and the server stand-in's
# self-signed certificate (target/stub.jks), made by keytool.
set -e
aars=$1 fw=$2 out=$3
mkdir -p "$out/classes" "$out/test-aar-classes" "$out/generated-sources/r"
rm -rf "$out/classes/com/fendaria"  # R is made anew: compile the app again with its ids
for f in "$aars"/*.aar; do
  d=${f%.aar}; mkdir -p "$d"; (cd "$d" && jar xf "$f")
  case $f in */androidx.test.*) cls=$out/test-aar-classes ;; *) cls=$out/classes ;; esac
  [ -f "$d/classes.jar" ] && (cd "$cls" && jar xf "$d/classes.jar")
done
res=() pkgs=()
for d in "$aars"/*/; do
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$fw" -J "$out/generated-sources/r" --extra-packages "$extra" -F "$out/resources.ap_"
mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.fendaria.wisecat
PROPS
[ -f "$out/stub.jks" ] || keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1 -keystore "$out/stub.jks" \
  -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
