#!/usr/bin/env bash
# The README's start command: runs AppStart (src/test/java/com/ixmenia/ixmenia/AppStart.java),
# which starts the stand-in backend, points the app at it, launches the launcher activity under
# Robolectric, saves target/screen.png and prints the texts on screen.
# Robolectric's native graphics, needed for the picture, now and then abort or hang the test JVM
# while they load; such a try is stopped (surefire.timeout) and made again.
set -u
cd "$(dirname "$0")/.."
for try in 1 2 3 4 5; do
  if mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dsurefire.timeout=120; then
    exit 0
  fi
  echo "start: try $try did not finish; trying again" >&2
done
exit 1
