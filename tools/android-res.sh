#!/usr/bin/env bash
# Run by maven-antrun-plugin in generate-sources (see pom.xml). Linux only (Debian's aapt).
#  1. unzip every AAR that maven-dependency-plugin copied to target/aar/{main,test}/
#  2. explode each AAR's classes.jar and libs/*.jar into target/classes (main AARs)
#     or target/test-classes (test-scope AARs such as androidx.test:monitor), so the
#     compiler and surefire see them without any extra class-path configuration
#  3. run aapt once: R.java for the app package and for every AAR that ships resources,
#     and the binary resource apk (resources.ap_: compiled res + manifest + assets)
#     that Robolectric loads.
set -euo pipefail

BUILD=$1        # ${project.build.directory}
MANIFEST=$2     # ${project.basedir}/src/main/AndroidManifest.xml
APP_RES=$3      # ${project.basedir}/src/main/res
AAPT=$4         # /usr/bin/aapt
FRAMEWORK=$5    # /usr/share/android-framework-res/framework-res.apk
APP_ASSETS=${6:-}  # ${project.basedir}/src/main/assets (packaged into the apk if it exists)

[ -x "$AAPT" ] || { echo "android-res: $AAPT missing: apt-get install aapt" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "android-res: $FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }

AAR=$BUILD/aar
rm -rf "$AAR/unpacked"
mkdir -p "$AAR/unpacked" "$BUILD/classes" "$BUILD/test-classes"

res_args=(-S "$APP_RES")
asset_args=()
if [ -n "$APP_ASSETS" ] && [ -d "$APP_ASSETS" ]; then asset_args+=(-A "$APP_ASSETS"); fi
packages=()
for scope in main test; do
  out=$BUILD/classes
  [ "$scope" = test ] && out=$BUILD/test-classes
  for f in "$AAR/$scope"/*.aar; do
    [ -e "$f" ] || continue
    d=$AAR/unpacked/$(basename "$f" .aar)
    unzip -q -o "$f" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$out"; fi
    done
    # an AAR whose res/ is non-empty has code that references its own <package>.R
    if [ "$scope" = main ] && [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f -print -quit)" ]; then
      res_args+=(-S "$d/res")
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
      case " ${packages[*]-} " in *" $pkg "*) ;; *) packages+=("$pkg") ;; esac
    fi
    if [ "$scope" = main ] && [ -d "$d/assets" ] && [ -n "$(find "$d/assets" -type f -print -quit)" ]; then
      asset_args+=(-A "$d/assets")
    fi
  done
done

R_DIR=$BUILD/generated-sources/r
rm -rf "$R_DIR"
mkdir -p "$R_DIR" "$BUILD/android"
extra=$(IFS=:; echo "${packages[*]-}")
set -x
"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" \
  -I "$FRAMEWORK" \
  "${res_args[@]}" \
  -J "$R_DIR" \
  ${extra:+--extra-packages "$extra"} \
  "${asset_args[@]}" \
  -F "$BUILD/android/resources.ap_"
# the app keeps its own Manifest class (permission names) in src/main/java
rm -f "$R_DIR/com/melvolor/autobud/Manifest.java"
