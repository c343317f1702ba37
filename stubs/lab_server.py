#!/usr/bin/env python3
# Local stand-in / replacement for the app's lab services (not the real services), Python 3
# standard library only. Run: python3 stubs/lab_server.py. Serves on 127.0.0.1, state in memory:
#   55440  lab access API (/api/access/v1): a plain sign-in stand-in for the accounts of
#          stubs/lab_accounts.json. Its access answer is a licence check and always refuses;
#          registration codes are licence keys and none is accepted.
#   55441  speech (POST /v1/speech): real WAV audio from Debian's espeak-ng.
#   55442  practice records and contexts: stores what it is sent, per user, and answers from it.
#   55443  an https proxy for the app's https hosts: each CONNECT is answered here, the tunnel is
#          wrapped in TLS with the certificate of stubs/lab_tls.sh, and the host is served locally:
#          download.vendor.example  update replacement: serves the offer of stubs/lab_update.json,
#                                   a package made by aapt from the app's own manifest, res, assets
#          access.center.example    native center: a plain sign-in stand-in for the accounts of
#                                   stubs/cloud_settings.json; its feature access is a licence
#                                   check and always refuses; it finds no registration code
#          service.example          consent replacement: publishes the app's legal texts and
#                                   stores each account's choices with their revision
#          speech.example           the espeak-ng speech above, for center sessions
import base64
import datetime
import hashlib
import hmac
import json
import os
import secrets
import signal
import socketserver
import ssl
import subprocess
import sys
import tempfile
import threading
import uuid
import wave
from array import array
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

HOST = "127.0.0.1"
ACCESS_PORT, SPEECH_PORT, RECORDS_PORT, HTTPS_PROXY_PORT = 55440, 55441, 55442, 55443
ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TLS_DIR = os.path.join(ROOT, "target", "lab-tls")
FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk"
API_VERSION = "motion-access/1.0.0-lab.1"
ACCESS_PREFIX = "/api/access/v1"
MAX_BODY = 1024 * 1024
# The app reads at most 4 MiB of audio plus a 44-byte header.
MAX_WAV = 4 * 1024 * 1024 + 44


def settings(name):
    with open(os.path.join(ROOT, "stubs", name), encoding="utf-8") as f:
        return json.load(f)


SETTINGS = settings("lab_accounts.json")
ACCOUNTS = {a["username"]: a for a in SETTINGS["accounts"]}
SESSION_SECONDS = int(SETTINGS.get("session_seconds", 3600))

lock = threading.Lock()
sessions = {}       # access token -> {"user_id", "role", "refresh", "expires", "complete"}
refresh_tokens = {} # refresh token -> access token
challenges = {}     # challenge id -> {"phone", "expires"}
phone_users = {}    # user id -> {"username", "display_name"} for phone registrations
idempotent = {}     # (path, key) -> (request body, status, reply)
stores = {}         # user id -> {"records", "assessments", "plans", "guided"}: id -> content


def now():
    return datetime.datetime.now(datetime.timezone.utc)


def iso(moment):
    return moment.strftime("%Y-%m-%dT%H:%M:%SZ")


def user_store(user_id):
    return stores.setdefault(user_id, {"records": {}, "assessments": {}, "plans": {}, "guided": {}})


def new_session(user_id, role, complete=True):
    access, refresh = secrets.token_urlsafe(24), secrets.token_urlsafe(24)
    expires = now() + datetime.timedelta(seconds=SESSION_SECONDS)
    sessions[access] = {"user_id": user_id, "role": role, "refresh": refresh, "expires": expires, "complete": complete}
    refresh_tokens[refresh] = access
    return {"access_token": access, "refresh_token": refresh, "token_type": "Bearer",
            "expires_at": iso(expires), "user": {"id": user_id, "role": role}}


def drop_session(access):
    session = sessions.pop(access, None)
    if session:
        refresh_tokens.pop(session["refresh"], None)


def bearer_session(headers):
    """Answers (session, None) or (None, error code) for the request's bearer token."""
    value = headers.get("Authorization", "")
    if not value.startswith("Bearer ") or not value[7:].strip():
        return None, "session_required"
    session = sessions.get(value[7:].strip())
    if session is None:
        return None, "session_revoked"
    if session["expires"] <= now():
        return None, "session_expired"
    return session, None


def refused_access(user_id):
    return {"user_id": user_id, "app_id": "motion", "allowed": False, "reason": "no_entitlement",
            "server_time": iso(now())}


class Handler(BaseHTTPRequestHandler):
    def log_message(self, format, *args):
        pass

    def send_bytes(self, status, body, content_type):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def send_json(self, status, value):
        self.send_bytes(status, json.dumps(value, ensure_ascii=False).encode("utf-8"), "application/json")

    def read_json(self):
        """The request's JSON object, or None when it is missing, too large or not an object."""
        length = int(self.headers.get("Content-Length") or 0)
        if length <= 0 or length > MAX_BODY:
            return None
        try:
            value = json.loads(self.rfile.read(length).decode("utf-8"))
        except ValueError:
            return None
        return value if isinstance(value, dict) else None

    def do_GET(self):
        with lock:
            self.route("GET")

    def do_POST(self):
        with lock:
            self.route("POST")


def ok(data, status=200):
    return status, {"api_version": API_VERSION, "data": data}


def fail(status, code, retryable=False):
    return status, {"api_version": API_VERSION, "error": {"code": code, "retryable": retryable}}


class AccessHandler(Handler):
    def route(self, method):
        path = urlsplit(self.path).path
        action = None
        if path.startswith(ACCESS_PREFIX + "/"):
            path = path[len(ACCESS_PREFIX):]
            action = {
                ("GET", "/health"): self.health,
                ("POST", "/sessions/password"): self.password,
                ("POST", "/sessions/refresh"): self.refresh,
                ("POST", "/sessions/logout"): self.logout,
                ("POST", "/phone/challenges"): self.challenge,
                ("POST", "/phone/challenges/verify"): self.verify,
                ("POST", "/registrations/phone/complete"): self.complete_phone,
                ("POST", "/registration-codes/validate"): self.no_code,
                ("POST", "/registrations/code"): self.no_code,
                ("GET", "/apps/motion/access"): self.access,
            }.get((method, path))
        if action is None:
            return self.send_json(*fail(404, "not_found"))
        body = self.read_json() if method == "POST" else None
        if method == "POST" and body is None:
            return self.send_json(*fail(400, "invalid_request"))
        key = self.headers.get("Idempotency-Key")
        if not key:
            return self.send_json(*action(body))
        seen = idempotent.get((path, key))
        if seen is None:
            seen = idempotent[(path, key)] = (body, *action(body))
        # The same key replays its first reply; another body under it is a conflict.
        if seen[0] != body:
            return self.send_json(*fail(409, "idempotency_conflict"))
        self.send_json(seen[1], seen[2])

    def health(self, _):
        return ok({"environment": "isolated-test", "sms_mode": "mock", "production_ready": False})

    def password(self, body):
        account = ACCOUNTS.get(body.get("username"))
        if account is None or body.get("password") != account["password"]:
            return fail(401, "invalid_credentials")
        return ok({"registration_state": "complete", "session": new_session(account["user_id"], account["role"])})

    def refresh(self, body):
        access = refresh_tokens.get(body.get("refresh_token"))
        if access is None:
            return fail(401, "session_revoked")
        old = sessions[access]
        drop_session(access)
        return ok({"session": new_session(old["user_id"], old["role"], old["complete"])})

    def logout(self, _):
        session, error = bearer_session(self.headers)
        if session is None:
            return fail(401, error)
        drop_session(self.headers["Authorization"][7:].strip())
        return ok({"signed_out": True, "scope": "current_device"})

    def challenge(self, body):
        phone = body.get("phone")
        if not isinstance(phone, str) or not phone.strip():
            return fail(400, "invalid_request")
        challenge_id = "lab-challenge-" + secrets.token_hex(8)
        expires = now() + datetime.timedelta(minutes=5)
        challenges[challenge_id] = {"phone": phone.strip(), "expires": expires}
        return ok({"challenge_id": challenge_id, "expires_at": iso(expires), "retry_after_seconds": 60,
                   "sms_mode": "mock"})

    def verify(self, body):
        challenge = challenges.get(body.get("challenge_id"))
        if challenge is None or challenge["expires"] <= now() or body.get("code") != SETTINGS["mock_sms_code"]:
            return fail(400, "otp_invalid_or_expired")
        del challenges[body["challenge_id"]]
        account = next((a for a in ACCOUNTS.values() if a.get("phone") == challenge["phone"]), None)
        if account is not None:
            return ok({"registration_state": "complete", "session": new_session(account["user_id"], account["role"])})
        # An unknown phone starts a registration that /registrations/phone/complete finishes.
        user_id = "lab-user-phone-" + secrets.token_hex(6)
        return ok({"registration_state": "incomplete", "session": new_session(user_id, "patient", complete=False)})

    def complete_phone(self, body):
        session, error = bearer_session(self.headers)
        if session is None:
            return fail(401, error)
        username, display_name = body.get("username"), body.get("display_name")
        if not isinstance(username, str) or not username.strip() or not isinstance(display_name, str):
            return fail(400, "invalid_request")
        if username in ACCOUNTS or any(u["username"] == username for uid, u in phone_users.items()
                                       if uid != session["user_id"]):
            return fail(409, "username_unavailable")
        phone_users[session["user_id"]] = {"username": username, "display_name": display_name}
        session["complete"] = True
        return ok({"registration_state": "complete", "user": {"id": session["user_id"]},
                   "access": refused_access(session["user_id"])})

    def no_code(self, _):
        # Registration codes are licence keys: this stand-in accepts none.
        return fail(422, "code_invalid")

    def access(self, _):
        session, error = bearer_session(self.headers)
        if session is None:
            return fail(401, error)
        return ok(refused_access(session["user_id"]))


class SpeechHandler(Handler):
    def do_GET(self):
        self.send_json(404, {"error": "not_found"})

    def do_POST(self):
        # Synthesis runs outside the lock.
        if urlsplit(self.path).path != "/v1/speech":
            return self.send_json(404, {"error": "not_found"})
        with lock:
            refused = self.refused()
        if refused:
            return self.send_json(401, {"error": refused})
        body = self.read_json()
        text = body.get("text") if body else None
        if not isinstance(text, str) or not text.strip() or len(text) > 500:
            return self.send_json(400, {"error": "invalid_text"})
        audio = synthesise(text)
        if audio is None:
            return self.send_json(503, {"error": "speech_unavailable"})
        if len(audio) > MAX_WAV:
            return self.send_json(413, {"error": "text_too_long"})
        self.send_bytes(200, audio, "audio/wav")


    def refused(self):
        """The error code for a request without a complete lab session, or None."""
        session, error = bearer_session(self.headers)
        return None if session and session["complete"] else error or "session_required"


def synthesise(text):
    """WAV bytes spoken by espeak-ng in Mandarin (default voice if that fails), or None."""
    with tempfile.TemporaryDirectory() as folder:
        path = os.path.join(folder, "speech.wav")
        for voice in (["-v", "cmn"], []):
            done = subprocess.run(["espeak-ng", *voice, "-w", path, "--", text],
                                  stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL, timeout=15)
            if done.returncode == 0 and os.path.getsize(path) > 44:
                break
        else:
            return None
        with open(path, "rb") as f:
            audio = f.read()
        if len(audio) <= MAX_WAV:
            return audio
        # Too long for the app: halve the sample rate by averaging sample pairs.
        with wave.open(path, "rb") as source:
            rate, width, channels = source.getframerate(), source.getsampwidth(), source.getnchannels()
            frames = source.readframes(source.getnframes())
        if width != 2 or channels != 1:
            return audio
        samples = array("h", frames[:len(frames) // 2 * 2])
        half = array("h", ((samples[i] + samples[i + 1]) // 2 for i in range(0, len(samples) - 1, 2)))
        smaller = os.path.join(folder, "half.wav")
        with wave.open(smaller, "wb") as target:
            target.setnchannels(1)
            target.setsampwidth(2)
            target.setframerate(rate // 2)
            target.writeframes(half.tobytes())
        with open(smaller, "rb") as f:
            return f.read()


class RecordsHandler(Handler):
    def route(self, method):
        url = urlsplit(self.path)
        parts = [unquote(p) for p in url.path.split("/") if p]
        after = parse_qs(url.query).get("after", [""])[0]
        session, error = bearer_session(self.headers)
        if session is None or not session["complete"]:
            return self.send_json(401, {"error": error or "session_required"})
        store = user_store(session["user_id"])
        if len(parts) < 2 or parts[0] != "v1":
            return self.send_json(404, {"error": "not_found"})
        name = parts[1]
        if method == "POST" and len(parts) == 4 and name == "training-records" and parts[3] == "report":
            record = store["records"].get(parts[2])
            if record is None:
                return self.send_json(404, {"error": "record_not_found"})
            return self.send_json(200, {"id": parts[2], "report": report_text(record)})
        if len(parts) != 2:
            return self.send_json(404, {"error": "not_found"})
        if name == "assigned-lessons" and method == "GET":
            return self.send_json(200, {"items": assigned_lessons(session["user_id"])})
        kinds = {"training-records": "records", "plans": "plans", "guided-records": "guided", "assessments": "assessments"}
        if name not in kinds:
            return self.send_json(404, {"error": "not_found"})
        items = store[kinds[name]]
        if method == "GET":
            return self.page(items, after, 50 if name == "assessments" else 20, name == "assessments")
        body = self.read_json()
        if body is None:
            return self.send_json(400, {"error": "invalid_request"})
        if name == "assessments":
            revision = body.get("revision")
            if type(revision) is not int or revision < 1 or not isinstance(body.get("result"), dict):
                return self.send_json(400, {"error": "invalid_request"})
            # A revision past the next one would leave a gap in the history: refused.
            if revision > len(items) + 1:
                return self.send_json(409, {"id": str(revision), "result": "conflict"})
            return self.keep(items, revision, str(revision), {"revision": revision, "result": body["result"]})
        if name == "plans":
            key = body["plan"].get("id") if isinstance(body.get("plan"), dict) else None
        else:
            key = body.get("id")
        if not isinstance(key, str) or not key:
            return self.send_json(400, {"error": "invalid_request"})
        self.keep(items, key, key, body)

    def keep(self, items, key, reply_id, content):
        """Stores content once per key: 201 created, the same again 200 existing, other content 409."""
        held = items.get(key)
        if held is None:
            items[key] = content
            return self.send_json(201, {"id": reply_id, "result": "created"})
        if held == content:
            return self.send_json(200, {"id": reply_id, "result": "existing"})
        self.send_json(409, {"id": reply_id, "result": "conflict"})

    def page(self, items, after, size, numbered):
        if numbered:
            try:
                after = int(after or 0)
            except ValueError:
                return self.send_json(400, {"error": "invalid_request"})
        keys = sorted(k for k in items if k > after)
        chosen = keys[:size]
        next_after = after + len(chosen) if numbered else (chosen[-1] if chosen else after)
        self.send_json(200, {"items": [items[k] for k in chosen], "nextAfter": next_after,
                             "hasMore": len(keys) > size})


def assigned_lessons(user_id):
    today = datetime.date.today().isoformat()
    account = next((a for a in ACCOUNTS.values() if a["user_id"] == user_id), {})
    return [dict(lesson, date=lesson.get("date", today)) for lesson in account.get("assigned_lessons", [])]


def report_text(record):
    """A short report in the five titled sections that the app's trainingReportSections reads."""
    exercise = record.get("exerciseId", "")
    samples = record.get("validSamples", 0)
    reps = record.get("reps")
    try:
        seconds = int((datetime.datetime.fromisoformat(record["endedAt"].replace("Z", "+00:00")) -
                       datetime.datetime.fromisoformat(record["startedAt"].replace("Z", "+00:00"))).total_seconds())
    except (KeyError, AttributeError, ValueError):
        seconds = None
    metrics = record.get("metrics") if isinstance(record.get("metrics"), dict) else {}
    corrections = metrics.get("corrections")
    overview = f"本次练习：{exercise}。" + (f"用时约 {seconds} 秒，" if seconds is not None else "") + f"有效采样 {samples} 次。"
    if reps is not None:
        overview += f"完成 {reps} 次动作。"
    praise = "你按计划完成了这次练习，坚持本身就值得肯定。" if samples else "你完成了这次练习的记录，继续保持。"
    notice = (f"练习中有 {corrections} 次动作提示，下次可以放慢速度，留意动作是否到位。" if corrections
              else "保持动作缓慢平稳，只在舒适范围内活动，出现不适立即停止。")
    return "\n".join([
        "## 本次概览", overview, "",
        "## 值得肯定", praise, "",
        "## 可以留意", notice, "",
        "## 下次练习", "按方案安排继续练习，保持相同的节奏和次数，感觉轻松后再请治疗师调整。", "",
        "## 练后放松", "慢慢坐好，放松肩颈，做几次深呼吸，喝一点水。",
    ])


# --- download.vendor.example: the update replacement -------------------------------------------

UPDATE = settings("lab_update.json")
UPDATE_DIR = os.path.join(ROOT, "target", "lab-update")
UPDATE_PATH = "/updates/motion/"


def build_update():
    """The offered package, made by aapt from the app's own manifest, res and assets under the
    offer's versionCode and versionName, with the manifest that describes it; None when the offer is
    not newer than the installed 21."""
    code = UPDATE["versionCode"]
    if code <= 21:
        return None
    name = f"motion-{code}.apk"
    package = os.path.join(UPDATE_DIR, name)
    os.makedirs(UPDATE_DIR, exist_ok=True)
    main = os.path.join(ROOT, "src", "main")
    subprocess.run(["aapt", "package", "-f", "--version-code", str(code), "--version-name", UPDATE["versionName"],
                    "-M", os.path.join(main, "AndroidManifest.xml"), "-S", os.path.join(main, "res"),
                    "-A", os.path.join(main, "assets"), "-I", FRAMEWORK_RES, "-F", package],
                   check=True, stdout=subprocess.DEVNULL)
    with open(package, "rb") as f:
        data = f.read()
    manifest = {"packageName": "com.ixtario.app", "versionCode": code, "versionName": UPDATE["versionName"],
                "minSdk": 26, "sizeBytes": len(data),
                "apkUrl": f"https://download.vendor.example{UPDATE_PATH}{name}",
                "sha256": hashlib.sha256(data).hexdigest(), "notes": UPDATE["notes"]}
    return {"manifest": manifest, "path": UPDATE_PATH + name, "data": data}


class UpdateHandler(Handler):
    offer = None  # set by main

    def route(self, method):
        path = urlsplit(self.path).path
        offer = self.offer
        if method == "GET" and path == UPDATE_PATH + "app-update.json":
            if offer is None:
                self.send_response(204)
                return self.end_headers()
            return self.send_json(200, offer["manifest"])
        if method == "GET" and offer and path == offer["path"]:
            return self.send_bytes(200, offer["data"], "application/vnd.android.package-archive")
        self.send_json(404, {"error": "not_found"})


# --- access.center.example: the native center stand-in ------------------------------------------

CLOUD = settings("cloud_settings.json")
CLOUD_ACCOUNTS = {a["username"]: a for a in CLOUD["accounts"]}
center_sessions = {}   # access token -> {"user_id", "session_id", "refresh", "expires"}
center_refresh = {}    # refresh token -> access token
devices = {}           # (user id, app id, device id) -> "active" or "expired"
consents = {}          # user id -> {"revision", "event", "requests"}


def b64url(data):
    return base64.urlsafe_b64encode(data).rstrip(b"=").decode()


def center_token(claims):
    """A JWT signed with the stand-in's own secret."""
    head = b64url(json.dumps({"alg": "HS256", "typ": "JWT"}).encode())
    body = b64url(json.dumps(claims).encode())
    signature = hmac.new(CLOUD["token_secret"].encode(), f"{head}.{body}".encode(), hashlib.sha256).digest()
    return f"{head}.{body}.{b64url(signature)}"


def center_session(account, session_id):
    expires = int(now().timestamp()) + int(CLOUD["session_seconds"])
    access = center_token({"sub": account["user_id"], "role": "authenticated", "is_anonymous": False,
                           "session_id": session_id, "aud": "authenticated", "iat": expires - int(CLOUD["session_seconds"]),
                           "exp": expires})
    refresh = secrets.token_urlsafe(32)
    center_sessions[access] = {"user_id": account["user_id"], "session_id": session_id, "refresh": refresh,
                               "expires": expires}
    center_refresh[refresh] = access
    return {"access_token": access, "token_type": "bearer", "expires_in": int(CLOUD["session_seconds"]),
            "expires_at": expires, "refresh_token": refresh, "user": center_user(account)}


def center_user(account):
    return {"id": account["user_id"], "aud": "authenticated", "role": "authenticated",
            "email": account["username"] + "@patients.example", "is_anonymous": False,
            "created_at": account["created_at"]}


def center_bearer(headers):
    """The live center session of the request's bearer token, or None."""
    value = headers.get("Authorization", "")
    session = center_sessions.get(value[7:].strip()) if value.startswith("Bearer ") else None
    return session if session and session["expires"] > now().timestamp() else None


def account_of(user_id):
    return next(a for a in CLOUD_ACCOUNTS.values() if a["user_id"] == user_id)


class CenterHandler(Handler):
    def route(self, method):
        url = urlsplit(self.path)
        query = parse_qs(url.query)
        if self.headers.get("apikey") != CLOUD["anon_key"]:
            return self.send_json(401, {"message": "Invalid API key"})
        body = self.read_json() if method == "POST" else None
        if url.path == "/auth/v1/token" and method == "POST" and body is not None:
            return self.token(query.get("grant_type", [""])[0], body)
        # Registration codes are licence keys: this stand-in holds none, and its precheck finds none.
        if url.path == "/rest/v1/registration_codes" and method == "GET":
            return self.send_json(200, [])
        if url.path == "/rest/v1/rpc/precheck_registration_code_v1" and method == "POST":
            return self.send_json(200, {"contract_version": "registration-short-chain/1", "valid": False,
                                        "reason": "code_not_found"})
        session = center_bearer(self.headers)
        if session is None:
            return self.send_json(401, {"code": "PGRST301", "message": "JWT expired or revoked"})
        user_id = session["user_id"]
        if url.path == "/auth/v1/user" and method == "GET":
            return self.send_json(200, center_user(account_of(user_id)))
        if url.path == "/auth/v1/logout" and method == "POST":
            access = self.headers["Authorization"][7:].strip()
            center_refresh.pop(center_sessions.pop(access)["refresh"], None)
            self.send_response(204)
            return self.end_headers()
        if url.path == "/rest/v1/profiles" and method == "GET":
            account = account_of(user_id)
            # As row-level security would: only the caller's own profile is visible.
            rows = [] if query.get("id", [""])[0] != "eq." + user_id else [{
                "id": user_id, "user_role": account["role"], "username": account["username"],
                "name": account["name"], "age": account["age"], "gender": account["gender"],
                "education_years": account["education_years"]}]
            return self.send_json(200, rows)
        if url.path.startswith("/rest/v1/rpc/") and method == "POST" and body is not None:
            return self.rpc(url.path[len("/rest/v1/rpc/"):], body, user_id)
        self.send_json(404, {"code": "PGRST202", "message": "not found"})

    def token(self, grant, body):
        if grant == "password":
            account = CLOUD_ACCOUNTS.get(str(body.get("email", "")).removesuffix("@patients.example"))
            if account is None or body.get("password") != account["password"]:
                return self.send_json(400, {"error": "invalid_grant", "error_description": "Invalid login credentials"})
            return self.send_json(200, center_session(account, str(uuid.uuid4())))
        access = center_refresh.pop(body.get("refresh_token"), None) if grant == "refresh_token" else None
        if access is None:
            return self.send_json(400, {"error": "invalid_grant", "error_description": "Invalid Refresh Token"})
        old = center_sessions.pop(access)
        self.send_json(200, center_session(account_of(old["user_id"]), old["session_id"]))

    def rpc(self, name, body, user_id):
        device = (user_id, body.get("p_app_id"), body.get("p_device_id"))
        if name == "register_app_device_session":
            devices[device] = "active"
            return self.send_json(200, {"ok": True, "allowed": True, "reason": "ok", "appId": device[1]})
        if name == "validate_app_device_session":
            state = devices.get(device)
            reason = "ok" if state == "active" else f"device_session_{state or 'missing'}"
            return self.send_json(200, {"ok": True, "allowed": state == "active", "reason": reason, "appId": device[1]})
        if name == "expire_current_app_device_session":
            count = int(devices.get(device) == "active")
            if count:
                devices[device] = "expired"
            return self.send_json(200, {"ok": True, "allowed": True, "reason": "expired", "appId": device[1],
                                        "expiredCount": count})
        if name == "check_current_app_feature_access":
            # The feature access is a licence check: this stand-in always refuses.
            return self.send_json(200, [{"subject_user_id": user_id, "app_id": body.get("p_app_id"), "allowed": False,
                                         "reason": "no_entitlement", "effective_expires_at": None}])
        self.send_json(404, {"code": "PGRST202", "message": "function not found"})


# --- service.example: the consent replacement ---------------------------------------------------

def legal_manifest():
    """The published version and the SHA-256 of each legal text, as the app hashes its own."""
    folder = os.path.join(ROOT, CLOUD["legal_documents"])
    documents = {}
    for key in ("terms", "privacy", "sensitive"):
        with open(os.path.join(folder, key + ".txt"), encoding="utf-8", newline="") as f:
            documents[key] = hashlib.sha256(f.read().replace("\r\n", "\n").encode("utf-8")).hexdigest()
    return {"version": CLOUD["legal_version"], "published": True, "documents": documents}


class ConsentHandler(Handler):
    def route(self, method):
        path = urlsplit(self.path).path
        manifest = legal_manifest()
        if path == "/v1/legal" and method == "GET":
            return self.send_json(200, manifest)
        if path != "/v1/consents":
            return self.send_json(404, {"error": "not_found"})
        session = center_bearer(self.headers)
        if session is None or not self.headers.get("X-Motion-Device-Id"):
            return self.send_json(401, {"error": "session_required"})
        held = consents.setdefault(session["user_id"], {"revision": 0, "event": None, "requests": {}})
        if method == "POST":
            body = self.read_json()
            request_id = body.get("requestId") if body else None
            if not isinstance(request_id, str) or not isinstance(body.get("choices"), dict):
                return self.send_json(400, {"error": "invalid_request"})
            # A write names the revision it makes: only the next one is taken, and a retried
            # request that was already taken is answered with the state it made.
            if held["requests"].get(request_id) != body:
                if body.get("revision") != held["revision"] + 1:
                    return self.send_json(409, {"error": "consent_conflict"})
                held["revision"] += 1
                held["requests"][request_id] = body
                held["event"] = {"version": body.get("version"), "documents": body.get("documents"),
                                 "choices": body["choices"], "receivedAt": iso(now())}
        event = held["event"]
        satisfied = bool(event) and event["version"] == manifest["version"] and \
            event["documents"] == manifest["documents"] and all(event["choices"].values())
        self.send_json(200, {"manifest": manifest, "revision": held["revision"], "event": event,
                             "consentSatisfied": satisfied})


class CloudSpeechHandler(SpeechHandler):
    """speech.example: the same espeak-ng speech, for center sessions on a named device."""
    def refused(self):
        if center_bearer(self.headers) is None or not self.headers.get("X-Motion-Device-Id"):
            return "session_required"
        return None


# --- the https proxy ----------------------------------------------------------------------------

HTTPS_HOSTS = {"download.vendor.example": UpdateHandler, "access.center.example": CenterHandler,
               "service.example": ConsentHandler, "speech.example": CloudSpeechHandler}


class TunnelHandler(socketserver.StreamRequestHandler):
    """Answers `CONNECT host:443`, then serves that host itself inside TLS."""
    tls = None  # set by main

    def handle(self):
        request = self.rfile.readline(8192).decode("latin-1").split()
        while self.rfile.readline(8192) not in (b"\r\n", b"\n", b""):
            pass
        host = request[1].rsplit(":", 1)[0] if len(request) == 3 and request[0] == "CONNECT" else None
        handler = HTTPS_HOSTS.get(host)
        if handler is None:
            self.wfile.write(b"HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n")
            return
        self.wfile.write(b"HTTP/1.1 200 Connection established\r\n\r\n")
        self.wfile.flush()
        try:
            with self.tls.wrap_socket(self.connection, server_side=True) as connection:
                handler(connection, self.client_address, self.server)
        except (ssl.SSLError, OSError):
            pass


def main():
    subprocess.run(["bash", os.path.join(ROOT, "stubs", "lab_tls.sh"), TLS_DIR], check=True)
    TunnelHandler.tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    TunnelHandler.tls.load_cert_chain(os.path.join(TLS_DIR, "cert.pem"), os.path.join(TLS_DIR, "key.pem"))
    UpdateHandler.offer = build_update()
    servers = []
    for port, handler in ((ACCESS_PORT, AccessHandler), (SPEECH_PORT, SpeechHandler), (RECORDS_PORT, RecordsHandler),
                          (HTTPS_PROXY_PORT, TunnelHandler)):
        try:
            server = ThreadingHTTPServer((HOST, port), handler)
        except OSError as error:
            print(f"lab_server: cannot listen on {HOST}:{port}: {error}", file=sys.stderr)
            for started in servers:
                started.shutdown()
                started.server_close()
            return 1
        server.daemon_threads = True
        threading.Thread(target=server.serve_forever, kwargs={"poll_interval": 0.1}, daemon=True).start()
        servers.append(server)
    stop = threading.Event()
    signal.signal(signal.SIGTERM, lambda *_: stop.set())
    signal.signal(signal.SIGINT, lambda *_: stop.set())
    print(f"lab stand-in server ready: access {HOST}:{ACCESS_PORT}, speech {HOST}:{SPEECH_PORT}, "
          f"records {HOST}:{RECORDS_PORT}, https proxy {HOST}:{HTTPS_PROXY_PORT}", flush=True)
    while not stop.wait(0.2):
        pass
    for server in servers:
        server.shutdown()
        server.server_close()
    return 0


if __name__ == "__main__":
    sys.exit(main())
