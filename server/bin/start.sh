#!/usr/bin/env bash
# The start, on loopback: the stand-ins (stubs/), which take statistic requests for the management
# agent on standard input, the front web server (Apache httpd, conf/httpd.conf) on 127.0.0.1:80,
# then Tomcat's Catalina in the foreground on this catalina.base with
# Tomcat's and the project's jars on its class path. Build first: mvn -q -B install -DskipTests
set -eu
base=$(cd "$(dirname "$0")/.." && pwd)
cp="$base/conf:$base/target/classes:$(cat "$base/target/classpath.txt")"
cd "$base"

# NS_MODE=1: the settings of ns/ in place of conf/'s, and the version file VersionSyncListener
# reports to the network server, laid (as root) when it is missing.
if [ "${NS_MODE:-}" = 1 ]; then
    cp="$base/ns:$cp"
    version=/usr/local/broadworks/.bwInfo.conf
    [ -f "$version" ] || { mkdir -p "$(dirname "$version")" && echo '$bw_version=7.1' > "$version"; } 2>/dev/null || true
fi

# The keystore BcctConnection reads for bwConnection.secured, made once (as root) with the
# placeholder password the code names; the application server stand-in serves its secure ports with it.
# XmlConnection names the same path with another placeholder: with XML_SSL=true the keystore is made
# with that one, for the XML connector over TLS.
keystore=/var/broadworks/ssl/keystore/bwKeystore
password='<KEYSTORE_PASSWORD>'
[ "${XML_SSL:-false}" = true ] && password='<keystore-password>'
if [ ! -f "$keystore" ] && mkdir -p "$(dirname "$keystore")" 2>/dev/null; then
    keytool -genkeypair -alias as -keyalg RSA -dname CN=localhost -validity 365 -storetype JKS \
        -keystore "$keystore" -storepass "$password" -keypass "$password" >/dev/null 2>&1 || true
fi
secure=()
[ -r "$keystore" ] && secure=(-Das.keystore="$keystore" -Das.keystore.password="$password")
# The web authentication server stand-in's HTTPS keystore (127.0.0.1:2281), made once under work/.
mkdir -p work
[ -f work/wasKeystore ] || keytool -genkeypair -alias was -keyalg RSA -dname CN=localhost -validity 365 \
    -storetype JKS -keystore work/wasKeystore -storepass changeit -keypass changeit >/dev/null 2>&1 || true
[ -r work/wasKeystore ] && secure+=(-Dwas.keystore=work/wasKeystore -Dwas.keystore.password=changeit)

# The repository where the manager stores the certificate of an https WAS address.
mkdir -p /var/broadworks/certificates 2>/dev/null || true

# The example's log configuration, and the schema it is validated against, laid (as root) where the
# code reads them when they are missing; its log files go to /var/broadworks/logs/webapps/example/.
# The schema's folder is the platform's base folder: with it this server runs as on the platform.
schema=/usr/local/broadworks/bw_base/conf/bwLogConfig.xsd
logconfig=/var/broadworks/webapps/conf/example_1.0/logConfig.xml
[ -f "$schema" ] || { mkdir -p "$(dirname "$schema")" &&
    cp "$base/../001_com/src/main/resources/com/belrito/xsp/logging/configloader/bwLogConfig.xsd" "$schema"; } 2>/dev/null || true
[ -f "$logconfig" ] || { mkdir -p "$(dirname "$logconfig")" &&
    cp "$base/webapps/example/WEB-INF/logConfig.xml" "$logconfig"; } 2>/dev/null || true

# The platform's jar signing keystore (BwSignedJarMgr), made once (as root) with the placeholder
# password the code names.
signing=/var/broadworks/ssl/keystore/belrito.ks
[ -f "$signing" ] || { mkdir -p "$(dirname "$signing")" && keytool -genkeypair -alias belrito -keyalg RSA \
    -dname CN=platform -validity 365 -keystore "$signing" -storepass '<default-keystore-password>' \
    -keypass '<default-keystore-password>' >/dev/null 2>&1; } 2>/dev/null || true

# xspapp's own patch list (bwpatch.jar in its folder, read by BWCustomWebAppClassLoader): a patch jar
# built under work/, whose patched.txt comes before the application's own copy.
mkdir -p work/patch
printf 'from the patch jar\n' > work/patch/patched.txt
jar cf work/patch/xspapp-patch.jar -C work/patch patched.txt
printf 'Class-Path: file: %s\n' "$base/work/patch/xspapp-patch.jar" > work/patch/manifest.txt
jar cfm webapps/xspapp/bwpatch.jar work/patch/manifest.txt

exec 3<&0
java "${secure[@]}" -cp "$cp" stubs.StandIns <&3 &
standins=$!
mkdir -p logs
export HTTP_PORT="${HTTP_PORT:-18080}"
apache2 -d "$base" -f conf/httpd.conf -DFOREGROUND &
httpd=$!
trap 'kill $standins $httpd 2>/dev/null' EXIT
sleep 1

java --add-opens java.base/java.lang=ALL-UNNAMED --add-opens java.base/java.util=ALL-UNNAMED \
    -Dcatalina.base="$base" -Dcatalina.home="$base" \
    -Dhttp.port="$HTTP_PORT" -Dcomet.port="${COMET_PORT:-18081}" \
    -Dshutdown.port="${SHUTDOWN_PORT:-18006}" -Dxml.port="${XML_PORT:-18082}" -Dxml.ssl="${XML_SSL:-false}" \
    -cp "$cp" org.apache.catalina.startup.Catalina start
