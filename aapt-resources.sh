#!/bin/sh
# Unpacks the androidx libraries copied to target/libs into target/classes and builds the app's and
# the libraries' resources with Debian's aapt (target/app.apk for Robolectric, R classes for javac).
set -e
cd target
if [ ! -d aars ]; then
  mkdir -p aars classes
  for jar in libs/*.jar; do unzip -qo "$jar" -x module-info.class -d classes; done
  for aar in libs/*.aar; do
    dir=aars/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -x module-info.class -d classes
    done
    # aapt v1 can't read these two forms
    [ -f "$dir/res/values/values.xml" ] && sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' "$dir/res/values/values.xml"
  done
fi
res="" packages=""
for dir in aars/*; do
  [ -d "$dir/res" ] && res="$res -S $dir/res"
  if [ -s "$dir/R.txt" ]; then
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
  fi
done
rm -rf gen && mkdir gen
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -F app.apk -J gen --extra-packages "${packages#:}"
# The hand-written src/main/java/com/example/R.java is the app's R.
rm gen/com/example/R.java
javac -nowarn -d classes $(find gen -name R.java)
