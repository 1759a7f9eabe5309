#!/bin/bash
# Run by exec-maven-plugin in generate-sources (cwd = project dir), after
# maven-dependency-plugin copied the compile/runtime AARs to target/aars/ and
# the test-scope AARs to target/test-aars/.
#  1. unzips every AAR; its classes.jar (+ libs/*.jar) goes into target/classes
#     (test AARs: target/test-classes) so that javac and surefire see the classes
#  2. runs Debian's aapt over the app's res and every library's res: R.java for
#     the app and, through --extra-packages, for each library whose bytecode uses
#     its own R class; plus target/resources.ap_ (binary resources, manifest and
#     assets), which Robolectric loads through test_config.properties
set -euo pipefail
T=${1:-target}
FW=/usr/share/android-framework-res/framework-res.apk
SKIP_R=" androidx.core "   # packages whose R.java is written in src/main/java

mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/aapt"
RES=(); PKGS=()
for aar in "$T"/aars/*.aar "$T"/test-aars/*.aar; do
  [ -f "$aar" ] || continue
  d=${aar%.aar}; rm -rf "$d"; unzip -qo "$aar" -d "$d"
  out="$T/classes"; case "$aar" in "$T"/test-aars/*) out="$T/test-classes" ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$out"; fi
  done
  if [ "$out" = "$T/classes" ] && [ -d "$d/res" ]; then RES+=(-S "$d/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  refs=$(unzip -p "$d/classes.jar" '*.class' 2>/dev/null | grep -acF "${pkg//.//}/R\$" || true)
  if [ "$out" = "$T/classes" ] && [ "${refs:-0}" -gt 0 ] && [[ "$SKIP_R" != *" $pkg "* ]]; then
    PKGS+=("$pkg")
  fi
done

EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" -A src/main/assets \
  -I "$FW" -J "$T/generated-sources/aapt" -F "$T/resources.ap_" \
  ${EXTRA:+--extra-packages "$EXTRA"}
