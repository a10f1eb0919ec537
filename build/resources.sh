#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that target/aars holds,
# puts their classes on the class paths (main: target/classes, test-only: target/test-classes),
# and runs Debian's aapt over src/main/res and the AARs' res to make R and the resource apk
# that Robolectric loads through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
TEST_ONLY="monitor espresso-idling-resource"   # AARs that only the tests use
# androidx core (brought by ExoPlayer) carries the same resources as support-compat, with other
# attr formats: its R is made from support-compat's res
SAME_RES_AS_SUPPORT="androidx.core androidx.lifecycle.runtime"

rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

res_args=()
packages=com.solbetec
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  dest="$T/classes"
  case " $TEST_ONLY " in *" $name "*) dest="$T/test-classes" ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$dest" -x 'META-INF/*'
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    case " $SAME_RES_AS_SUPPORT " in *" $pkg "*) ;; *) res_args+=(-S "$dir/res") ;; esac
    [ -n "$pkg" ] && packages="$packages:$pkg"
  fi
done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
  --extra-packages "$packages" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$(pwd)/$T/resources.ap_
android_custom_package=com.ixmenia.ixmenia
EOF
