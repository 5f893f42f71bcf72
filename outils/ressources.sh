#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the AARs' classes on the class path, makes R and
# the resources apk with Debian's aapt from src/main/res and the AARs' resources, and writes the
# configuration through which Robolectric finds the app.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
rm -rf "$T/aar" "$T/ids"
mkdir -p "$T/aar" "$T/ids/values" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/aapt" "$T/android"
res=()
paquets=()
for aar in "$T"/aars/*.aar; do
    nom=$(basename "$aar" .aar)
    dossier=$T/aar/$nom
    unzip -qo "$aar" -d "$dossier"
    case $nom in
        monitor-*|espresso-idling-resource-*) classes=$T/test-classes ;;
        *) classes=$T/classes ;;
    esac
    for jar in "$dossier"/classes.jar "$dossier"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes" -x 'META-INF/*'
    done
    [ -d "$dossier/res" ] && res+=(-S "$dossier/res")
    paquets+=("$(perl -ne 'print "$1" if /package="([^"]+)"/' "$dossier/AndroidManifest.xml")")
done
# AAR resources come from aapt2; aapt v1 wants plain id items and no format on android: attributes
find "$T/aar" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 perl -pi -e \
    's/<id name=/<item type="id" name=/g; s/(<attr name="android:[^"]*")\s+format="[^"]*"/$1/g; s/<attr format="[^"]*" (name="android:)/<attr $1/g'
# every @+id declared beforehand, since some resources use an id before defining it
{
    echo '<?xml version="1.0" encoding="utf-8"?><resources>'
    grep -rhoE '@\+id/[A-Za-z0-9_]+' src/main/res "$T/aar" --include='*.xml' | sort -u | sed -E 's#@\+id/(.*)#<item type="id" name="\1"/>#'
    echo '</resources>'
} > "$T/ids/values/ids.xml"
aapt package -f -m --auto-add-overlay --no-crunch \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" -S "$T/ids" \
    --extra-packages "$(IFS=:; echo "${paquets[*]}")" \
    -J "$T/generated-sources/aapt" -F "$T/android/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<FIN
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$T/android/resources.ap_
android_custom_package=com.bralenix.aloha
FIN
