# Stand-in for the organisations' directory and server: loads stubs/data.json, keeps its state in memory.
# Run: python3 stubs/server.py [port]   (default 8642, the app's directory_url string resource)
import datetime
import json
import os
import secrets
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
FORMAT = "%Y-%m-%d %H:%M:%S.%f"
lock = threading.RLock()
last_stamp = ""


def stamp():
    """The server's time as the app writes it, strictly increasing, so that 'changed after' is exact."""
    global last_stamp
    with lock:
        now = datetime.datetime.now()
        if last_stamp and now.strftime(FORMAT) <= last_stamp:
            now = datetime.datetime.strptime(last_stamp, FORMAT) + datetime.timedelta(microseconds=1)
        last_stamp = now.strftime(FORMAT)
        return last_stamp


class Org:
    def __init__(self, key, data):
        now = stamp()
        self.key = key
        self.name = data["orgname"]
        self.config = data.get("config", "")
        self.users = data["users"]
        self.sys = data["sys"]
        self.configs = data["configs"]
        self.tokens = set()
        self.callbacks = {}
        self.files = {}
        self.records = {r["FMID"]: {"recordtype": r["recordtype"], "notDeleted": 1, "stamp": now} for r in data["records"]}
        self.meta = {}
        for m in data["recordmeta"]:
            entry = {"value": m.get("value", ""), "filesystem": "", "stamp": now}
            if "file" in m:
                with open(os.path.join(HERE, "files", m["file"]), "rb") as f:
                    self.files[(m["FMID"], m["metakey"])] = f.read()
                entry.update(value=m["file"], filesystem="server")
            self.meta[(m["FMID"], m["metakey"])] = entry
        self.links = [dict(link, stamp=now) for link in data["recordlink"]]

    def apply_push(self, push):
        now = stamp()
        for m in push.get("recordmeta", []):
            fmid = m["FMID"]
            if fmid not in self.records:
                self.records[fmid] = {"recordtype": m.get("recordtype"), "notDeleted": 1, "stamp": now}
            old = self.meta.get((fmid, m["metakey"]), {})
            self.meta[(fmid, m["metakey"])] = {"value": m.get("value", ""), "filesystem": old.get("filesystem", ""), "stamp": now}
        for link in push.get("recordlink", []):
            if not any(l["parentFMID"] == link["parentFMID"] and l["childFMID"] == link["childFMID"] for l in self.links):
                self.links.append({"parentFMID": link["parentFMID"], "childFMID": link["childFMID"], "stamp": now})

    def changes_since(self, since):
        return {
            "records": [{"FMID": fmid, "recordtype": r["recordtype"], "notDeleted": r["notDeleted"]}
                        for fmid, r in self.records.items() if r["stamp"] > since],
            "recordmeta": [{"FMID": fmid, "metakey": key, "value": m["value"], "filesystem": m["filesystem"]}
                           for (fmid, key), m in self.meta.items() if m["stamp"] > since],
            "recordlink": [{"parentFMID": l["parentFMID"], "childFMID": l["childFMID"]}
                           for l in self.links if l["stamp"] > since],
            "timestamp": stamp(),
        }


def load_orgs():
    with open(os.path.join(HERE, "data.json"), encoding="utf-8") as f:
        return {key: Org(key, data) for key, data in json.load(f)["orgs"].items()}


class Handler(BaseHTTPRequestHandler):
    orgs = {}

    def log_message(self, format, *args):
        pass

    def answer(self, code, body, content_type="application/json"):
        if not isinstance(body, bytes):
            body = json.dumps(body).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        self.route(None)

    def do_POST(self):
        self.route(self.rfile.read(int(self.headers.get("Content-Length", 0))))

    def route(self, body):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        parts = url.path.strip("/").split("/")
        base = "http://" + self.headers["Host"]
        with lock:
            if parts[0] == "directory":
                org = self.orgs.get(query.get("orgkey"))
                if org is None:
                    return self.answer(404, {"error": "unknown organisation"})
                return self.answer(200, {"orgkey": org.key, "orgname": org.name,
                                         "serverUrl": f"{base}/org/{org.key}", "config": org.config})
            if parts[0] == "files" and len(parts) == 2 and parts[1] in os.listdir(os.path.join(HERE, "files")):
                with open(os.path.join(HERE, "files", parts[1]), "rb") as f:
                    return self.answer(200, f.read(), "application/octet-stream")
            if parts[0] != "org" or len(parts) != 3 or parts[1] not in self.orgs:
                return self.answer(404, {"error": "not found"})
            org, what = self.orgs[parts[1]], parts[2]
            if what == "token" and body is not None:
                credentials = json.loads(body)
                if org.users.get(credentials.get("user")) != credentials.get("password"):
                    return self.answer(401, {"error": "wrong user or password"})
                token = secrets.token_hex(12)
                org.tokens.add(token)
                return self.answer(200, {"token": token})
            if self.headers.get("Authorization", "").removeprefix("Bearer ") not in org.tokens:
                return self.answer(401, {"error": "bad token"})
            if what == "config":
                configs = json.loads(json.dumps(org.configs).replace("{server}", base))
                return self.answer(200, {"configs": configs, "sys": org.sys})
            if what == "sync" and body is not None:
                push = json.loads(body)
                org.apply_push(push)
                return self.answer(200, org.changes_since(push.get("timestamp") or ""))
            if what == "file":
                key = (query.get("FMID"), query.get("metakey"))
                if body is None:
                    if key not in org.files:
                        return self.answer(404, {"error": "no file"})
                    return self.answer(200, org.files[key], "application/octet-stream")
                org.files[key] = body
                org.meta[key] = {"value": query.get("name", ""), "filesystem": "server", "stamp": stamp()}
                return self.answer(200, {"filesystem": "server"})
            if what == "callback" and body is not None:
                action = json.loads(body)
                org.callbacks.setdefault(action["relatedFMID"], []).append(action["triggeredAction"])
                return self.answer(200, {"status": "done"})
            return self.answer(404, {"error": "not found"})


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8642
    Handler.orgs = load_orgs()
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print(f"listening on 127.0.0.1:{port}", flush=True)
    server.serve_forever()
