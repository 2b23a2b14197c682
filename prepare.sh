#!/usr/bin/env bash
# Run by Maven before compiling. Puts the AARs' classes on the class path (target/classes), makes R for the
# app and for each AAR's package and the resource apk with Debian's aapt, and makes the certificate of the
# stand-in alarm server (stubs/) with the trust store that the app's HTTPS calls use in the tests.
set -euo pipefail
cd target
res=(-S ../src/main/res) packages=()
for aar in aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  unzip -qo "$dir/classes.jar" -d classes
  [ -f "$dir/res/values/values.xml" ] || continue
  # aapt v1 rejects the <id name="…"/> shorthand
  sed -i 's/<id name=/<item type="id" name=/' "$dir/res/values/values.xml"
  res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
rm -rf r && mkdir r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J r -F app.apk
javac -d classes $(find r -name R.java)
if [ ! -f alarmhub.p12 ]; then
  keytool -genkeypair -keystore alarmhub.p12 -storepass changeit -alias alarmhub -keyalg RSA \
    -dname CN=alarmhub.example -ext SAN=dns:alarmhub.example -validity 3650
  keytool -exportcert -keystore alarmhub.p12 -storepass changeit -alias alarmhub |
    keytool -importcert -noprompt -keystore trust.jks -storetype JKS -storepass changeit -alias alarmhub
fi
