#!/bin/bash
# Puts the support library AARs' classes on the class paths and makes R with aapt.
# Runs in generate-sources, after maven-dependency-plugin copied the AARs to target/aar/{main,test}.
set -e
FRAMEWORK_RES="$1"
T=target
mkdir -p $T/classes $T/test-classes $T/aar/res $T/generated-sources/r

unpack() {  # aar, classes dir
  unzip -qo "$1" classes.jar 'libs/*.jar' -d "$T/aar/tmp" 2>/dev/null || true
  for jar in "$T"/aar/tmp/classes.jar "$T"/aar/tmp/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qo "$jar" -x 'META-INF/*' -d "$2" || [ $? -eq 11 ]
  done
  rm -rf "$T/aar/tmp"
}

RES_ARGS=()
PACKAGES=()
for aar in "$T"/aar/main/*.aar; do
  unpack "$aar" "$T/classes"
  name=$(basename "$aar" .aar)
  if unzip -l "$aar" 'res/*' >/dev/null 2>&1; then
    rm -rf "$T/aar/res/$name"
    unzip -qo "$aar" 'res/*' AndroidManifest.xml -d "$T/aar/res/$name"
    RES_ARGS+=(-S "$T/aar/res/$name/res")
    PACKAGES+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$T/aar/res/$name/AndroidManifest.xml" | head -1))
  fi
done
for aar in "$T"/aar/test/*.aar; do
  [ -f "$T/aar/main/$(basename "$aar")" ] || unpack "$aar" "$T/test-classes"
done

EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK_RES" \
  -S src/main/res "${RES_ARGS[@]}" -A src/main/assets --extra-packages "$EXTRA" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
