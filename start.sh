#!/bin/sh
# Starts the print server stand-in with the printers given (or two examples), then the app as
# Android does (Robolectric creates App and MainActivity from the manifest), lets discovery finish
# and prints the printer list. Both run in a network namespace of their own with only loopback, so
# discovery's broadcast stays on this machine.
set -e
cd "$(dirname "$0")"
[ $# -gt 0 ] || set -- "Office Laser|A4:8268x11693*,Letter:8500x11000|300x300,600x600*" "Photo Inkjet|A4:8268x11693|300x300"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
mkdir -p target/printed
exec unshare -rn sh -c '
ip link set lo up && ip route add default dev lo
cp=target/test-classes:target/classes:$(cat target/classpath.txt)
java -cp "$cp" printserver.PrintServer --out target/printed "$@" > target/printserver.log 2>&1 &
until grep -q listening target/printserver.log; do kill -0 $! || exit 1; sleep 0.2; done
cat target/printserver.log
java -cp "$cp" -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED \
    org.junit.runner.JUnitCore start.ShowPrinterList
kill $!' start "$@"
