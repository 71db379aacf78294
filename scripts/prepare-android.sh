#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AAR libraries that maven-dependency-plugin copied
# to target/aar, puts their classes on the class path and links all resources with aapt2, which
# writes R for the app and for each library package.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar/x" "$T/flat" "$T/generated-sources/r" "$T/classes/META-INF/services" "$T/test-classes/META-INF/services"
mkdir -p "$T/aar/x" "$T/flat" "$T/generated-sources/r" "$T/classes" "$T/test-classes" src/main/assets

res=()
pkgs=()
for kind in main test; do
  out="$T/classes"; [ "$kind" = test ] && out="$T/test-classes"
  for aar in "$T/aar/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    [ "$kind" = test ] && [ -e "$T/aar/main/$name.aar" ] && continue
    dir="$T/aar/x/$name"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -e "$jar" ] || continue
      unzip -qo "$jar" -x 'META-INF/*' -d "$out"
      # ServiceLoader entries (ACRA finds its collectors, senders and plugins so); several
      # libraries name the same service, so their lists are joined
      for svc in $(unzip -Z1 "$jar" 'META-INF/services/?*' 2>/dev/null); do
        mkdir -p "$out/META-INF/services" && unzip -p "$jar" "$svc" >> "$out/$svc" && echo >> "$out/$svc"
      done
    done
    if [ "$kind" = main ] && [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
      aapt2 compile --dir "$dir/res" -o "$T/flat/$name.zip"
      res+=(-R "$T/flat/$name.zip")
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
      [ "$pkg" != org.acra.dialog ] && pkgs+=("$pkg")
    fi
  done
done

aapt2 compile --dir src/main/res -o "$T/flat/app.zip"
aapt2 link -o "$T/resources.ap_" -I "$FW" --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay "${res[@]}" -R "$T/flat/app.zip" -A src/main/assets \
  --java "$T/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=ru.milario.apps
PROPS
