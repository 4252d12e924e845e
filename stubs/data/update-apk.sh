#!/usr/bin/env bash
# Build step (generate-test-resources) for stubs/UpdateServer.kt: a minimal APK of the app's package (Debian's aapt),
# signed with jarsigner once by the key standing for the installed app's ("app") and once by another ("other"), with
# the installed app's certificate (app.crt), under <target>/stub-apk. Keys come from keytool.
set -euo pipefail
dir=$1/stub-apk
[ -f "$dir/app.crt" ] && exit 0
rm -rf "$dir"; mkdir -p "$dir"
cat > "$dir/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.firem3u.app">
    <uses-sdk android:minSdkVersion="21" android:targetSdkVersion="29" />
    <application />
</manifest>
XML
aapt package -M "$dir/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk -F "$dir/unsigned.apk"
for key in app other; do
  keytool -genkeypair -keystore "$dir/$key.p12" -storetype PKCS12 -storepass changeit -alias $key -keyalg RSA \
    -keysize 2048 -validity 3650 -dname "CN=$key"
  cp "$dir/unsigned.apk" "$dir/$key.apk"
  jarsigner -keystore "$dir/$key.p12" -storepass changeit "$dir/$key.apk" $key >/dev/null
done
keytool -exportcert -keystore "$dir/app.p12" -storepass changeit -alias app -file "$dir/app.crt"
