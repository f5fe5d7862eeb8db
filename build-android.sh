#!/bin/bash
# Android steps of the Maven build (exec-maven-plugin, generate-sources).
# Usage: build-android.sh JAVA_HOME
set -euo pipefail; shopt -s nullglob
cd "$(dirname "$0")"; JDK=${1:?JAVA_HOME}; T=$PWD/target
rm -rf "$T/android" "$T/generated-sources/r"
mkdir -p "$T/android/aar" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools" "$T/native"
pkg_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }
res=() pkgs=()
# 1. AARs (copied by maven-dependency-plugin): classes.jar + libs/*.jar -> target/classes (test AARs: test-classes)
for aar in "$T"/aar/*.aar "$T"/aar-test/*.aar; do
  d=$T/android/aar/$(basename "$aar" .aar); unzip -qo "$aar" -d "$d"
  case $aar in "$T/aar-test/"*) dest=$T/test-classes ;; *) dest=$T/classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do unzip -qo "$j" -d "$dest"; done
  [ "$dest" = "$T/classes" ] && [ -d "$d/res" ] || continue
  # aapt 1 rejects <id name="x"/>; API-29 framework-res lacks android:lStar (API 31): declare a plain attr
  # 'android_lStar' so androidx.core's R.styleable.ColorStateListItem_android_lStar still exists (never set).
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
  res+=(-S "$d/res"); pkgs+=("$(pkg_of "$d/AndroidManifest.xml")")
done
rm -rf "$T/aar" "$T/aar-test"   # re-copied each build: a changed version never leaves a stale AAR behind
# 2. resources: app res first (wins), then the AARs'; R.java for the app and every library package
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$T/generated-sources/r" -F "$T/android/resources.ap_"
# 3. Robolectric (binary resources mode) reads this from the test class path
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/android/resources.ap_
android_custom_package=$(pkg_of src/main/AndroidManifest.xml)
PROPS
# 4. the engine stand-in (stubs/engine), loaded by com.fenrotor.gloop.Loader (surefire: -Djava.library.path=target/native)
gcc -shared -fPIC -O2 -Wall -I"$JDK/include" -I"$JDK/include/linux" -o "$T/native/libengine.so" stubs/engine/*.c
