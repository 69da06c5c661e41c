# Run by the Maven build (generate-sources): explodes the AARs that copy-dependencies left in
# target/aar, puts their classes on the class paths, and runs Debian's aapt once for R and the
# resource table that Robolectric loads.
cd target
gen=generated-sources/r
mkdir -p classes test-classes/com/android/tools "$gen"
res=(-S ../src/main/res)
packages=()
for aar in aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -q -o "$aar" -d "$dir"
  case $aar in
    */monitor-*|*/espresso-idling-resource-*) out=test-classes ;;
    *) out=classes ;;
  esac
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out"
  if [ "$out" = classes ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  fi
done
# aapt 10 knows no android:lStar and no <id name=...> tags.
sed -i 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|' aar/core-*/res/values/values.xml
sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|' aar/lifecycle-runtime-*/res/values/values.xml
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F resources.ap_ \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/resources.ap_
android_merged_manifest=$(cd .. && pwd)/src/main/AndroidManifest.xml
android_custom_package=com.melvolin.faudio.assistive_touch
EOF
