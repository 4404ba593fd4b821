#!/bin/bash
# Called by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied the AARs.
# usage: android-build.sh <basedir> <builddir> <java.home>
set -euo pipefail
BASE=$1
OUT=$2
JHOME=$3
FW=/usr/share/android-framework-res/framework-res.apk
GEN=$OUT/generated-sources/android
mkdir -p "$GEN" "$OUT/classes" "$OUT/test-classes"

# unzip every AAR copied by maven-dependency-plugin (target/aars/<scope>/<repo layout>/x.aar -> x/)
for f in $(find "$OUT/aars" -name '*.aar'); do
  d=${f%.aar}
  if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"; fi
done

# classes of every AAR: main AARs -> target/classes, test-only AARs -> target/test-classes
aar_dirs() { [ -d "$OUT/aars/$1" ] && find "$OUT/aars/$1" -name AndroidManifest.xml -printf '%h\n' | sort; true; }
for scope in main test; do
  dest=$OUT/classes; [ "$scope" = test ] && dest=$OUT/test-classes
  for d in $(aar_dirs $scope); do
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$dest" -x 'META-INF/MANIFEST.MF'
    done
  done
done

# aapt: app res first (wins), then every AAR res; R.java for the app and every AAR package
RES=(-S "$BASE/src/main/res")
PKGS=()
for d in $(aar_dirs main); do
  [ -d "$d/res" ] && RES+=(-S "$d/res")
  PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FW" \
  "${RES[@]}" -A "$BASE/src/main/assets" \
  -J "$GEN" \
  --extra-packages "$EXTRA" \
  -F "$OUT/resources.ap_"

# AIDL: src/main/aidl/**/*.aidl -> generated sources
for f in $(find "$BASE/src/main/aidl" -name '*.aidl'); do
  aidl --lang=java -I"$BASE/src/main/aidl" -o"$GEN" "$f"
done

# JNI: src/main/cpp/*.c -> target/native/libnative-lib.so (java.library.path in surefire's argLine)
mkdir -p "$OUT/native"
gcc -shared -fPIC -O2 -I"$JHOME/include" -I"$JHOME/include/linux" \
  -o "$OUT/native/libnative-lib.so" "$BASE"/src/main/cpp/*.c
