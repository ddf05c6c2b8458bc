#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that Maven resolved (their classes go to
# target/classes, or for test-only ones to target/test-aar-classes), links the app's and the AARs'
# resources with aapt into R classes and target/resources.ap_, and makes the push server stand-in's
# certificate, the trust store and the hosts file that point www.pushrelay.example at this machine.
set -euo pipefail
framework=$1
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar $t/generated-sources/aapt
mkdir -p $t/aar $t/classes $t/test-aar-classes $t/generated-sources/aapt

unpack() { # unpack AAR into classes-dir; prints the unpacked folder
    local d=$t/aar/$(basename "$1" .aar)
    unzip -qo "$1" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d "$2"
    done
    echo "$d"
}

res=() packages=()
for aar in $(tr ':' ' ' < $t/aar-runtime.txt); do
    d=$(unpack "$aar" $t/classes)
    if [ -d "$d/res" ]; then
        # aapt (v1) does not know aapt2's <id name="x"/>.
        find "$d/res" -path '*values*' -name '*.xml' \
            -exec sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
for aar in $(tr ':' ' ' < $t/aar-test.txt); do
    grep -qF "$aar" $t/aar-runtime.txt || unpack "$aar" $t/test-aar-classes > /dev/null
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I "$framework" -J $t/generated-sources/aapt \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/resources.ap_

if [ ! -f $t/pushrelay-trust.p12 ]; then
    keytool -genkeypair -alias pushrelay -keyalg RSA -keysize 2048 -validity 3650 \
        -dname CN=www.pushrelay.example -ext SAN=dns:www.pushrelay.example \
        -storetype PKCS12 -keystore $t/pushrelay.p12 -storepass changeit -keypass changeit
    keytool -exportcert -alias pushrelay -keystore $t/pushrelay.p12 -storepass changeit \
        -file $t/pushrelay.crt
    keytool -importcert -noprompt -alias pushrelay -file $t/pushrelay.crt \
        -storetype PKCS12 -keystore $t/pushrelay-trust.p12 -storepass changeit
fi
echo "127.0.0.1 www.pushrelay.example" > $t/pushrelay.hosts
