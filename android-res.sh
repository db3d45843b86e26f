#!/bin/sh
# Android part of the Maven build (no SDK): AAR classes onto the class path, resources linked by Debian's aapt2.
# Called by exec-maven-plugin in generate-sources with the path of the android-all jar; run in the project dir.
set -eu
T=target; FW=/usr/share/android-framework-res/framework-res.apk; AJ=$1
APP=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
rm -rf $T/aar $T/res $T/r-src; mkdir -p $T/res/fw/res/values $T/r-src $T/classes $T/test-classes/com/android/tools

# 1. Unpack every AAR (lists written by dependency:build-classpath); classes.jar (+ libs/*.jar) go into
#    target/classes (main) or target/test-classes (test-only AARs), which are on Maven's class paths.
for s in main test; do
  out=$T/classes; [ $s = test ] && out=$T/test-classes
  for f in $(tr ':' ' ' < $T/aar-$s.txt); do
    d=$T/aar/$s/$(basename $f .aar); mkdir -p $d; unzip -qo $f -d $d
    for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $out; done
  done
done

# 2. Link-time stand-in for public framework symbols newer than framework-res.apk (API 29), with their real
#    ids taken from android.R in android-all (e.g. android:attr/lStar, android:color/system_accent1_0).
aapt2 dump resources $FW | awk '$1=="resource" && $4=="PUBLIC" {print $3}' > $T/res/fw/pub29
javap -cp "$AJ" -constants 'android.R$attr' 'android.R$color' 'android.R$dimen' 'android.R$bool' 'android.R$string' 'android.R$id' |
awk 'NR==FNR {old[$1]=1; next} /class android.R/ {t=$4; sub(/.*[$]/,"",t)} $4=="int" && $6=="=" && !((t "/" $5) in old) {
    n=$5; id=$7; sub(/;/,"",id)
    if (t=="attr") v="<attr name=\"" n "\"/>"; else if (t=="color") v="<color name=\"" n "\">#0000</color>"
    else if (t=="dimen") v="<dimen name=\"" n "\">0dp</dimen>"; else if (t=="bool") v="<bool name=\"" n "\">false</bool>"
    else if (t=="string") v="<string name=\"" n "\"/>"; else v="<item type=\"id\" name=\"" n "\"/>"
    printf "%s<public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", v, t, n, id }
    BEGIN {print "<resources>"} END {print "</resources>"}' $T/res/fw/pub29 - > $T/res/fw/res/values/public.xml
echo '<manifest package="android"/>' > $T/res/fw/AndroidManifest.xml
aapt2 compile --dir $T/res/fw/res -o $T/res/fw.zip
aapt2 link --allow-reserved-package-id --manifest $T/res/fw/AndroidManifest.xml -o $T/res/android-extra.apk $T/res/fw.zip

# 3. Pin the app's ids: stable-ids file derived from the hand-written R.java (style Foo_Bar -> Foo.Bar).
awk -v P=$APP '/static final class/ {t=$5} /static (final )?int /{ for (i=1;i<=NF;i++) if ($i=="int") {
    n=$(i+1); v=$(i+3); sub(/;.*/,"",v); if (t=="style") gsub(/_/,".",n); print P ":" t "/" n " = " v } }' \
    src/main/java/$(echo $APP | tr . /)/R.java > $T/res/stable-ids.txt

# 4. Compile library and app resources; link them (app last = highest priority) into one resource apk
#    that also carries the assets; R.java for every library package that has resources.
LIBS=""; PKGS=""
for d in $T/aar/main/*; do
  [ -d $d/res ] && [ -n "$(ls $d/res)" ] && aapt2 compile --dir $d/res -o $T/res/$(basename $d).zip && LIBS="$LIBS -R $T/res/$(basename $d).zip"
  [ -s $d/R.txt ] && PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
done
aapt2 compile --dir src/main/res -o $T/res/app.zip
aapt2 link -I $FW -I $T/res/android-extra.apk --manifest src/main/AndroidManifest.xml -o $T/res/app.apk \
  -A src/main/assets --auto-add-overlay --stable-ids $T/res/stable-ids.txt --emit-ids $T/res/ids.txt \
  --java $T/r-src --extra-packages "${PKGS#:}" $LIBS -R $T/res/app.zip

# 5. Library R classes (the app's own R.java stays the hand-written one) straight into target/classes.
rm $T/r-src/$(echo $APP | tr . /)/R.java
javac -nowarn -encoding UTF-8 -d $T/classes $(find $T/r-src -name R.java)

# 6. Tell Robolectric (4.18.1 reads only these three keys) where the manifest and resource apk are.
P=$(pwd)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$P/src/main/AndroidManifest.xml" "$P/$T/res/app.apk" "$APP" > $T/test-classes/com/android/tools/test_config.properties
