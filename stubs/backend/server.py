#!/usr/bin/env python3
"""Stand-in for the app's PHP backend (the /backend/*.php server), which is not part of this repository.

Python 3 standard library only. Answers every <base>/backend/<name>.php call the app makes, with the
fields its Kotlin callers read, from the data in seed.json (next to this file) and the request.
State (sessions, users, requests, favourites, playlists) lives in memory while the server runs.
Posters (PNG), HLS playlists/segments, WebVTT subtitles and track audio (silent WAV) are generated.

Start: python3 stubs/backend/server.py [--host 127.0.0.1] [--port 8080] [--seed path]
Seed accounts: see the "_comment" in seed.json.
"""
import argparse
import hashlib
import hmac
import json
import os
import random
import secrets
import struct
import threading
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urlparse

LOCK = threading.RLock()
DB = {}        # seed.json, changed in memory
SESSIONS = {}  # session_id -> {user_id, device_info, ip_address, created_at, app_version_code, push_token}
ROUTES = {}
SPECIAL_CATEGORIES = ["Favorieten", "Mijn playlists", "Playlists"]  # MusicCategoryActivity routes on these
SEGMENT_SECONDS, SEGMENTS = 10, 6


class Fail(Exception):
    """A failure answer: {"success": false, "message": ...} with an HTTP status."""

    def __init__(self, message, status=200, **extra):
        super().__init__(message)
        self.status, self.extra = status, extra


def api(name, auth=True):
    def register(fn):
        ROUTES[name] = (fn, auth)
        return fn
    return register


def now():
    return time.strftime("%Y-%m-%d %H:%M:%S")


def hash_password(password, salt=None, rounds=100_000):
    salt = salt or secrets.token_hex(16)
    digest = hashlib.pbkdf2_hmac("sha256", password.encode(), bytes.fromhex(salt), rounds).hex()
    return f"pbkdf2_sha256${rounds}${salt}${digest}"


def check_password(password, stored):
    _, rounds, salt, _ = stored.split("$")
    return hmac.compare_digest(hash_password(password, salt, int(rounds)), stored)


def as_int(value):
    if isinstance(value, bool):
        return None
    try:
        return int(value)
    except (TypeError, ValueError):
        return None


def as_bool(value):
    return value is True or str(value).strip().lower() in ("1", "true", "yes", "ja")


def text(value):
    return "" if value is None else str(value).strip()


def next_id(rows):
    return max((row["id"] for row in rows), default=0) + 1


def find(rows, row_id, what):
    row = next((row for row in rows if row["id"] == as_int(row_id)), None)
    if row is None:
        raise Fail(f"{what} niet gevonden", 404)
    return row


def user_by_name(name, exclude_id=None):
    return next((u for u in DB["users"] if u["username"].lower() == name.lower() and u["id"] != exclude_id), None)


def compact(**fields):
    """Leaves out None values: the app reads these with optString, where JSON null would become "null"."""
    return {k: v for k, v in fields.items() if v is not None}


class Call:
    def __init__(self, params, ip, base, header_session):
        self.p, self.ip, self.base = params, ip, base
        self.sid = text(params.get("session_id")) or text(header_session)
        self.user = None

    def auth(self):
        session = SESSIONS.get(self.sid)
        self.user = session and next((u for u in DB["users"] if u["id"] == session["user_id"]), None)
        if self.user is None:
            raise Fail("Sessie ongeldig of verlopen. Log opnieuw in.", 401)

    def require_admin(self):
        if not self.user["admin"]:
            raise Fail("Geen toegang: alleen voor beheerders.", 403)

    def url(self, name, **query):
        return f"{self.base}/backend/{name}.php?" + "&".join(f"{k}={quote(str(v))}" for k, v in query.items())


# ---- accounts and sessions ----

def user_json(u):
    return {"username": u["username"], "admin": u["admin"]}


@api("login_session", auth=False)
def login_session(r):
    policy = DB.get("app_version") or {}
    minimum, version = policy.get("min_version_code"), as_int(r.p.get("app_version_code"))
    if minimum is not None and version is not None and version < minimum:
        raise Fail(policy.get("update_message") or "Update vereist", 403, app_update_required=True)
    u = user_by_name(text(r.p.get("username")))
    if u is None or not check_password(str(r.p.get("password") or ""), u["password_hash"]):
        raise Fail("Onjuiste gebruikersnaam of wachtwoord.", 401)
    session_id = secrets.token_hex(32)
    SESSIONS[session_id] = {"user_id": u["id"], "device_info": text(r.p.get("device_info")), "ip_address": r.ip,
                            "created_at": now(), "app_version_code": version, "push_token": None}
    u["last_login"] = now()
    return {"session_id": session_id, "user": user_json(u)}


@api("validate_session")
def validate_session(r):
    return {"user": user_json(r.user)}


@api("change_password")
def change_password(r):
    if not check_password(str(r.p.get("current_password") or ""), r.user["password_hash"]):
        raise Fail("Huidig wachtwoord is onjuist.")
    new_password = str(r.p.get("new_password") or "")
    if not new_password.strip():
        raise Fail("Nieuw wachtwoord mag niet leeg zijn.")
    r.user["password_hash"] = hash_password(new_password)
    return {}


@api("get_account_data")
def get_account_data(r):
    latest = [s for s in SESSIONS.values() if s["user_id"] == r.user["id"]][-1]  # SESSIONS keeps login order
    return {"user": compact(lastlogin=r.user.get("last_login"), regip=r.user.get("regip"), admin=r.user["admin"]),
            "latest_session": {"device_info": latest["device_info"], "ip_address": latest["ip_address"]}}


@api("logout_session")
def logout_session(r):
    SESSIONS.pop(r.sid, None)
    return {}


@api("logout_all_sessions")
def logout_all_sessions(r):
    ended = [sid for sid, s in SESSIONS.items() if s["user_id"] == r.user["id"]]
    for sid in ended:
        del SESSIONS[sid]
    return {"ended_sessions": len(ended)}


@api("get_app_version", auth=False)
def get_app_version(r):
    policy = DB.get("app_version")
    if not policy:
        return {"no_policy": True}
    return {"no_policy": False, "version_code": policy.get("version_code", 0),
            "min_version_code": policy.get("min_version_code"),
            "update_message": text(policy.get("update_message")), "download_url": text(policy.get("download_url"))}


@api("register_push_token")
def register_push_token(r):
    token = text(r.p.get("fcm_token"))
    if not token:
        raise Fail("Geen push-token ontvangen.")
    SESSIONS[r.sid].update(push_token=token, push_device_info=text(r.p.get("device_info")))
    return {}


# ---- admin: users ----

def check_user_fields(r, exclude_id=None):
    username, email = text(r.p.get("username")), text(r.p.get("email"))
    if not username:
        raise Fail("Gebruikersnaam is verplicht.")
    if user_by_name(username, exclude_id):
        raise Fail("Deze gebruikersnaam bestaat al.")
    return username, email


@api("register")
def register(r):
    r.require_admin()
    username, email = check_user_fields(r)
    password = str(r.p.get("password") or "")
    if not password.strip():
        raise Fail("Wachtwoord is verplicht.")
    DB["users"].append({"id": next_id(DB["users"]), "username": username, "email": email, "admin": False,
                        "has_vpn": False, "password_hash": hash_password(password), "regip": r.ip, "last_login": None})
    return {}


@api("list_users_admin")
def list_users_admin(r):
    r.require_admin()
    query, limit = text(r.p.get("query")).lower(), as_int(r.p.get("limit")) or 200
    users = [u for u in DB["users"] if query in u["username"].lower() or query in u["email"].lower()]
    users.sort(key=lambda u: u["username"].lower())
    return {"users": [compact(id=u["id"], username=u["username"], email=u["email"], admin=u["admin"],
                              has_vpn=u["has_vpn"], last_login=u.get("last_login")) for u in users[:limit]]}


@api("update_user_admin")
def update_user_admin(r):
    r.require_admin()
    u = find(DB["users"], r.p.get("user_id"), "Gebruiker")
    u["username"], u["email"] = check_user_fields(r, exclude_id=u["id"])
    if "admin" in r.p:
        u["admin"] = as_bool(r.p["admin"])
    if text(r.p.get("password")):
        u["password_hash"] = hash_password(str(r.p["password"]))
    return {}


@api("delete_user_admin")
def delete_user_admin(r):
    r.require_admin()
    u = find(DB["users"], r.p.get("user_id"), "Gebruiker")
    if u["id"] == r.user["id"]:
        raise Fail("Je kunt je eigen account niet verwijderen.")
    DB["users"].remove(u)
    for sid in [sid for sid, s in SESSIONS.items() if s["user_id"] == u["id"]]:
        del SESSIONS[sid]
    DB["requests"] = [q for q in DB["requests"] if q["user_id"] != u["id"]]
    DB["playlists"] = [p for p in DB["playlists"] if p["user_id"] != u["id"]]
    DB["favorites"].pop(str(u["id"]), None)
    return {}


# ---- movie requests ----

def request_json(q, **extra):
    return {"id": q["id"], "title": q["title"], "year": q["year"], "status": q["status"],
            "created_at": q["created_at"], "updated_at": q["updated_at"], "linked_movie_id": q["linked_movie_id"], **extra}


@api("submit_movie_request")
def submit_movie_request(r):
    title = text(r.p.get("title"))
    if not title:
        raise Fail("Vul een titel in.")
    if any(q["user_id"] == r.user["id"] and q["status"] == "open" and q["title"].lower() == title.lower()
           for q in DB["requests"]):
        raise Fail("Je hebt deze film al aangevraagd.")
    DB["requests"].append({"id": next_id(DB["requests"]), "user_id": r.user["id"], "title": title,
                           "year": as_int(r.p.get("year")), "status": "open", "created_at": now(),
                           "updated_at": now(), "linked_movie_id": None})
    return {}


@api("get_my_movie_requests")
def get_my_movie_requests(r):
    mine = [q for q in DB["requests"] if q["user_id"] == r.user["id"]]
    return {"requests": [request_json(q) for q in sorted(mine, key=lambda q: -q["id"])]}


@api("cancel_movie_request")
def cancel_movie_request(r):
    q = find(DB["requests"], r.p.get("request_id"), "Verzoek")
    if q["user_id"] != r.user["id"]:
        raise Fail("Verzoek niet gevonden", 404)
    if q["status"] != "open":
        raise Fail("Alleen open verzoeken kunnen worden geannuleerd.")
    q.update(status="cancelled", updated_at=now())
    return {}


@api("get_movie_requests_admin")
def get_movie_requests_admin(r):
    r.require_admin()
    open_count = sum(q["status"] == "open" for q in DB["requests"])
    if as_bool(r.p.get("count_only")):
        return {"open_count": open_count}
    wanted, limit = text(r.p.get("filter")) or "open", as_int(r.p.get("limit")) or 300
    rows = sorted((q for q in DB["requests"] if wanted == "all" or q["status"] == wanted), key=lambda q: -q["id"])
    names = {u["id"]: u["username"] for u in DB["users"]}
    return {"open_count": open_count, "requests": [request_json(q, username=names.get(q["user_id"], "?")) for q in rows[:limit]]}


@api("update_movie_request_admin")
def update_movie_request_admin(r):
    r.require_admin()
    q = find(DB["requests"], r.p.get("request_id"), "Verzoek")
    status = text(r.p.get("status"))
    if status not in ("open", "added", "unavailable"):
        raise Fail("Ongeldige status.")
    linked = next((m["id"] for m in DB["movies"] if m["title"].lower() == q["title"].lower()), None)
    q.update(status=status, updated_at=now(), linked_movie_id=linked if status == "added" else None)
    return {}


@api("delete_movie_request_admin")
def delete_movie_request_admin(r):
    r.require_admin()
    DB["requests"].remove(find(DB["requests"], r.p.get("request_id"), "Verzoek"))
    return {}


# ---- films and live ----

@api("get_verified_movies")
def get_verified_movies(r):
    # year and rating may be null (the caller checks isNull); hls_path is left out until converted
    return {"movies": [{"id": m["id"], "title": m["title"], "year": m["year"], "genre": m["genre"],
                        "description": m["description"], "poster_url": r.url("get_poster_user", movie_id=m["id"]),
                        "rating": m["rating"], **({"hls_path": f"/backend/get_hls_file_user.php?movie_id={m['id']}"} if m["conversion_status"] == "done" else {}),
                        "conversion_status": m["conversion_status"], "has_subtitle": m["has_subtitle"],
                        "kids_movie": m["kids_movie"]} for m in DB["movies"]]}


@api("get_live_streams")
def get_live_streams(r):
    return {"streams": [{"id": s["id"], "title": s["title"], "hls_path": f"/live/{s['id']}/index.m3u8",
                         "stream_url": f"{r.base}/live/{s['id']}/index.m3u8"} for s in DB["live_streams"]]}


def png(width, height, rgb):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)
    rows = (b"\x00" + bytes(rgb) * width) * height
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


@api("get_poster_user", auth=False)  # the app's poster URL carries no session
def get_poster_user(r):
    m = find(DB["movies"], r.p.get("movie_id"), "Film")
    width = min(max(as_int(r.p.get("width")) or 300, 16), 1024)
    colour = hashlib.md5(m["title"].encode()).digest()[:3]
    return png(width, width * 3 // 2, colour), "image/png"


def media_playlist(segment_url, first=0, count=SEGMENTS, seconds=SEGMENT_SECONDS, ended=True):
    lines = ["#EXTM3U", "#EXT-X-VERSION:3", f"#EXT-X-TARGETDURATION:{seconds}", f"#EXT-X-MEDIA-SEQUENCE:{first}"]
    for n in range(first, first + count):
        lines += [f"#EXTINF:{seconds}.0,", segment_url(n)]
    return "\n".join(lines + (["#EXT-X-ENDLIST"] if ended else [])) + "\n"


TS_SEGMENT = (b"\x47\x1f\xff\x10" + b"\xff" * 184) * 64  # MPEG-TS null packets: a placeholder segment
M3U8 = "application/vnd.apple.mpegurl"


@api("get_hls_file_user")
def get_hls_file_user(r):
    m = find(DB["movies"], r.p.get("movie_id"), "Film")
    if m["conversion_status"] != "done":
        raise Fail("Deze film wordt nog geconverteerd.", 404)
    if text(r.p.get("segment")):
        return TS_SEGMENT, "video/mp2t"
    return media_playlist(lambda n: r.url("get_hls_file_user", movie_id=m["id"], session_id=r.sid, segment=n)), M3U8


def subtitled_movie(r):
    m = find(DB["movies"], r.p.get("movie_id"), "Film")
    if not m["has_subtitle"]:
        raise Fail("Geen ondertitels voor deze film.", 404)
    return m


@api("get_subtitle_user")
def get_subtitle_user(r):
    m = subtitled_movie(r)
    return (f"WEBVTT\n\n00:00:01.000 --> 00:00:05.000\n{m['title']}\n\n"
            f"00:00:06.000 --> 00:00:15.000\n{m['description']}\n"), "text/vtt; charset=utf-8"


@api("get_subtitle_playlist_user")
def get_subtitle_playlist_user(r):
    m = subtitled_movie(r)  # one WebVTT file covering the whole movie
    return media_playlist(lambda n: r.url("get_subtitle_user", movie_id=m["id"], session_id=r.sid),
                          count=1, seconds=SEGMENT_SECONDS * SEGMENTS), M3U8


def live_file(r, stream_id, part):
    s = find(DB["live_streams"], stream_id, "Stream")
    if part.startswith("seg"):
        return TS_SEGMENT, "video/mp2t"
    first = int(time.time()) // SEGMENT_SECONDS  # a sliding live window
    return media_playlist(lambda n: f"{r.base}/live/{s['id']}/seg{n}.ts", first, 3, ended=False), M3U8


# ---- music ----

def track_json(r, t):
    favorites = DB["favorites"].get(str(r.user["id"]), [])
    return {"id": t["id"], "artist": t["artist"], "title": t["title"], "category": t["category"], "album": t.get("album"),
            "duration_formatted": f"{t['duration'] // 60}:{t['duration'] % 60:02d}",
            "stream_url": r.url("get_music_file_app", id=t["id"], session_id=r.sid), "is_favorite": t["id"] in favorites}


def tracks_by_id(ids):
    by_id = {t["id"]: t for t in DB["tracks"]}
    return [by_id[i] for i in ids if i in by_id]


def ordered(current, wanted):
    """Puts the ids of `current` in the order of `wanted`; ids not named keep their order at the end."""
    wanted = [i for i in dict.fromkeys(as_int(x) for x in wanted or []) if i in current]
    return wanted + [i for i in current if i not in wanted]


@api("list_music_app")
def list_music_app(r):
    favorites = DB["favorites"].setdefault(str(r.user["id"]), [])
    if as_bool(r.p.get("list_categories")):
        return {"categories": SPECIAL_CATEGORIES + sorted({t["category"] for t in DB["tracks"]})}
    if as_bool(r.p.get("reorder_favorites")):
        favorites[:] = ordered(favorites, r.p.get("track_ids"))
        return {}
    if "search" in r.p:
        q = text(r.p["search"]).lower()
        hits = [t for t in DB["tracks"] if len(q) >= 2 and q in f"{t['artist']}\n{t['title']}\n{t.get('album') or ''}".lower()]
        return {"tracks": [track_json(r, t) for t in hits]}
    category, artist = text(r.p.get("category")), text(r.p.get("artist"))
    if category == "Favorieten":
        return {"tracks": [track_json(r, t) for t in tracks_by_id(favorites)]}
    in_category = [t for t in DB["tracks"] if t["category"] == category]
    if artist:
        return {"tracks": [track_json(r, t) for t in in_category if t["artist"] == artist]}
    counts = {}
    for t in in_category:
        counts[t["artist"]] = counts.get(t["artist"], 0) + 1
    shuffled = random.sample(in_category, len(in_category))
    return {"artists": [{"artist": a, "track_count": n} for a, n in sorted(counts.items(), key=lambda x: x[0].lower())],
            "shuffle_tracks": [track_json(r, t) for t in shuffled]}


@api("toggle_music_favorite")
def toggle_music_favorite(r):
    t = find(DB["tracks"], r.p.get("track_id"), "Nummer")
    favorites = DB["favorites"].setdefault(str(r.user["id"]), [])
    if t["id"] in favorites:
        favorites.remove(t["id"])
    else:
        favorites.append(t["id"])
    return {"is_favorite": t["id"] in favorites}


def playlist_json(r, p):
    names = {u["id"]: u["username"] for u in DB["users"]}
    return {"id": p["id"], "name": p["name"], "owner_username": names.get(p["user_id"], "?"), "is_public": p["is_public"],
            "is_mine": p["user_id"] == r.user["id"], "is_hidden_by_admin": p["hidden"], "track_count": len(p["track_ids"])}


@api("music_playlists_app")
def music_playlists_app(r):
    action, uid, playlists = text(r.p.get("action")), r.user["id"], DB["playlists"]
    if action in ("list_mine", "list_public", "admin_list_public"):
        if action == "admin_list_public":
            r.require_admin()
        keep = {"list_mine": lambda p: p["user_id"] == uid, "list_public": lambda p: p["is_public"] and not p["hidden"],
                "admin_list_public": lambda p: p["is_public"]}[action]
        return {"playlists": [playlist_json(r, p) for p in playlists if keep(p)]}
    if action == "create":
        name = text(r.p.get("name"))
        if not name:
            raise Fail("Geef de playlist een naam.")
        p = {"id": next_id(playlists), "user_id": uid, "name": name, "is_public": False, "hidden": False, "track_ids": []}
        playlists.append(p)
        return {"playlist": playlist_json(r, p)}
    p = find(playlists, r.p.get("playlist_id"), "Playlist")
    if action == "get":
        if p["user_id"] != uid and not (p["is_public"] and (not p["hidden"] or r.user["admin"])):
            raise Fail("Playlist niet gevonden", 404)
        return {"playlist": playlist_json(r, p), "tracks": [track_json(r, t) for t in tracks_by_id(p["track_ids"])]}
    if action == "admin_set_hidden":
        r.require_admin()
        p["hidden"] = as_bool(r.p.get("hidden"))
        return {}
    if p["user_id"] != uid:
        raise Fail("Dit is niet jouw playlist.", 403)
    if action == "update":
        if "name" in r.p:
            if not text(r.p["name"]):
                raise Fail("Geef de playlist een naam.")
            p["name"] = text(r.p["name"])
        if "is_public" in r.p:
            p["is_public"] = as_bool(r.p["is_public"])
        return {"playlist": playlist_json(r, p)}
    if action == "delete":
        playlists.remove(p)
        return {}
    if action in ("add_track", "remove_track"):
        t = find(DB["tracks"], r.p.get("track_id"), "Nummer")
        if action == "remove_track":
            p["track_ids"] = [i for i in p["track_ids"] if i != t["id"]]
        elif t["id"] in p["track_ids"]:
            raise Fail("Dit nummer staat al in de playlist.")
        else:
            p["track_ids"].append(t["id"])
        return {}
    if action == "reorder":
        p["track_ids"] = ordered(p["track_ids"], r.p.get("track_ids"))
        return {}
    raise Fail("Onbekende actie.")


@api("get_music_file_app")
def get_music_file_app(r):
    t = find(DB["tracks"], r.p.get("id"), "Nummer")
    size = t["duration"] * 8000  # silence: 8 kHz, 8 bit, mono, as long as the track
    header = struct.pack("<4sI4s4sIHHIIHH4sI", b"RIFF", 36 + size, b"WAVE", b"fmt ", 16, 1, 1, 8000, 8000, 1, 8, b"data", size)
    return header + b"\x80" * size, "audio/wav"


# ---- HTTP ----

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def do_POST(self):
        url = urlparse(self.path)
        params = {k: v[-1] for k, v in parse_qs(url.query).items()}
        length = int(self.headers.get("Content-Length") or 0)
        if length:
            try:
                body = json.loads(self.rfile.read(length) or b"{}")
                params.update(body if isinstance(body, dict) else {})
            except ValueError:
                pass
        host = self.headers.get("Host") or "%s:%d" % self.server.server_address[:2]
        r = Call(params, self.client_address[0], f"http://{host}", self.headers.get("X-Session-Id"))
        parts = url.path.strip("/").split("/")
        try:
            with LOCK:
                if len(parts) == 3 and parts[0] == "live":
                    result = live_file(r, parts[1], parts[2])
                elif len(parts) == 2 and parts[0] == "backend" and parts[1].removesuffix(".php") in ROUTES:
                    handler, needs_session = ROUTES[parts[1].removesuffix(".php")]
                    if needs_session:
                        r.auth()
                    result = handler(r)
                else:
                    raise Fail("Onbekende aanroep.", 404)
            if isinstance(result, dict):
                self.send(200, {"success": True, **result})
            else:
                self.send(200, *result)
        except Fail as failure:
            self.send(failure.status, {"success": False, "message": str(failure), **failure.extra})
        except Exception as error:  # a malformed request: still a JSON answer
            self.log_error("%r", error)
            self.send(500, {"success": False, "message": "Serverfout."})

    do_GET = do_POST

    def send(self, status, payload, content_type="application/json; charset=utf-8"):
        data = payload if isinstance(payload, bytes) else (
            json.dumps(payload, ensure_ascii=False) if isinstance(payload, dict) else payload).encode()
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the app's PHP backend.")
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("--seed", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "seed.json"))
    args = parser.parse_args()
    with open(args.seed, encoding="utf-8") as f:
        DB.update(json.load(f))
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    print(f"Backend stand-in: http://{args.host}:{args.port}/backend/<name>.php (Ctrl+C stops it)", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
