#!/usr/bin/env bash
# The start, on loopback: the stand-ins (stubs/), which take statistic requests for the management
# agent on standard input, then Tomcat's Catalina in the foreground on this catalina.base with
# Tomcat's and the project's jars on its class path. Build first: mvn -q -B install -DskipTests
set -eu
base=$(cd "$(dirname "$0")/.." && pwd)
cp="$base/conf:$base/target/classes:$(cat "$base/target/classpath.txt")"
cd "$base"

exec 3<&0
java -cp "$cp" stubs.StandIns <&3 &
standins=$!
trap 'kill $standins 2>/dev/null' EXIT
sleep 1

java --add-opens java.base/java.lang=ALL-UNNAMED --add-opens java.base/java.util=ALL-UNNAMED \
    -Dcatalina.base="$base" -Dcatalina.home="$base" \
    -Dhttp.port="${HTTP_PORT:-18080}" -Dcomet.port="${COMET_PORT:-18081}" \
    -Dshutdown.port="${SHUTDOWN_PORT:-18006}" \
    -cp "$cp" org.apache.catalina.startup.Catalina start
