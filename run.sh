#!/usr/bin/env bash
# mSign Desktop on this machine. See README.md.
#   ./run.sh test      build the program and the stand-ins, and run the tests
#   ./run.sh start     start the stand-ins and the program; the mSign server stand-in reads the mobile peer's commands
#   ./run.sh program   start only the program (arguments are handed on, e.g. autostart)
#   ./run.sh bus-test  run com.garrafen.messagebus.Test on the virtual device bus
set -e
cd "$(dirname "$0")"
ROOT=$PWD
RUN=$ROOT/target/run
NATIVE=$ROOT/stubs/target/native

# A desktop with a notification area for the tray: Xvfb and jwm when there is no display.
desktop() {
    if [ -z "$DISPLAY" ]; then
        export DISPLAY=:${MSIGN_DISPLAY:-77}
        if ! xdpyinfo >/dev/null 2>&1; then
            Xvfb "$DISPLAY" -screen 0 1280x800x24 >/dev/null 2>&1 &
            sleep 1
        fi
        if ! pgrep -x jwm >/dev/null; then
            jwm >/dev/null 2>&1 &
            sleep 1
        fi
    fi
}

built() {
    [ -f "$ROOT/msign-desktop/target/classpath.txt" ] || mvn -q -B package -DskipTests
}

program_classpath() {
    echo "$ROOT/msign-desktop/target/classes:$(cat "$ROOT/msign-desktop/target/classpath.txt")"
}

case "$1" in
test)
    desktop
    mvn -B verify
    ;;
start)
    built
    desktop
    mkdir -p "$RUN" "${RELEASES:=$RUN/releases}"
    rm -f "$RUN/release-service.p12" "$RUN/msign-server.p12"
    stubs_cp="$ROOT/stubs/target/classes:$(cat "$ROOT/stubs/target/classpath.txt")"
    # The release service stand-in answers for services.garrafen.com on port 443 of this machine.
    java -cp "$stubs_cp" com.garrafen.stubs.ReleaseServiceStub 443 "$RELEASES" "$RUN/release-service.p12" &
    release_pid=$!
    sleep 3
    # The program comes up once the server stand-in below is listening with its certificate.
    (sleep 5; while [ ! -s "$RUN/msign-server.p12" ]; do sleep 1; done; exec "$0" program "${@:2}") &
    program_pid=$!
    trap 'kill $program_pid $release_pid 2>/dev/null' EXIT
    java -cp "$stubs_cp" com.garrafen.stubs.MSignServerStub "${MSIGN_PORT:-8443}" "$RUN/msign-server.p12"
    ;;
program)
    built
    desktop
    export msignserverurl=https://localhost:${MSIGN_PORT:-8443}
    # The program finds services.garrafen.com (the release service stand-in) on this machine.
    mkdir -p "$RUN"
    printf '127.0.0.1 localhost services.garrafen.com %s\n' "$(hostname)" > "$RUN/hosts"
    # It trusts the stand-ins' self-signed certificates: the release service's and the mSign server's.
    rm -f "$RUN/trust.p12"
    for store in "$RUN/release-service.p12" "$RUN/msign-server.p12"; do
        if [ -f "$store" ]; then
            keytool -exportcert -rfc -alias stand-in -keystore "$store" -storepass changeit |
                keytool -importcert -noprompt -alias "$(basename "$store" .p12)" -keystore "$RUN/trust.p12" \
                    -storetype PKCS12 -storepass changeit >/dev/null
        fi
    done
    exec java -Djna.library.path="$NATIVE" -Djdk.net.hosts.file="$RUN/hosts" \
        -Djavax.net.ssl.trustStore="$RUN/trust.p12" -Djavax.net.ssl.trustStorePassword=changeit \
        -cp "$(program_classpath)" com.garrafen.msign.desktop.MSignDesktop "${@:2}"
    ;;
bus-test)
    built
    java -Djna.library.path="$NATIVE" -cp "$(program_classpath)" com.garrafen.messagebus.Test
    ;;
*)
    sed -n '2,6p' "$0"
    exit 2
    ;;
esac
