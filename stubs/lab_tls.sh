#!/usr/bin/env bash
# Makes, once, the TLS certificate of the local replacements of the app's https hosts (served by
# stubs/lab_server.py through its https proxy) and the trust store that holds it for the test JVM.
# Usage: lab_tls.sh <folder>
set -euo pipefail
mkdir -p "$1"
cd "$1"
[ -f trust.p12 ] && exit 0
openssl req -x509 -newkey rsa:2048 -nodes -days 365 -subj /CN=lab-https-hosts -keyout key.pem -out cert.pem \
  -addext "subjectAltName=DNS:download.vendor.example,DNS:access.center.example,DNS:service.example,DNS:speech.example" 2>/dev/null
keytool -importcert -noprompt -alias lab-https-hosts -file cert.pem -keystore trust.p12 -storetype PKCS12 -storepass lab-trust >/dev/null 2>&1
