#!/usr/bin/env python3
"""Stand-in for ORDS, the REST layer over the dc database (paths under /api/dc).

Only what dc's OrdsClient calls is served, in snake_case JSON with collections as {"items": [...]}.
Everything is kept in memory, loaded from a JSON data file; completed reports and PDFs are written
to an output folder. One line per call goes to stdout.

    python3 stubs/ords_stub.py stubs/sample/data.json out/ [--port 8180]
"""
import argparse
import base64
import json
import os
import re
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from threading import Lock


class Store:
    def __init__(self, data_file, out_dir):
        with open(data_file, encoding="utf-8") as f:
            data = json.load(f)
        base = os.path.dirname(os.path.abspath(data_file))
        self.out_dir = out_dir
        self.lock = Lock()
        self.projects = {p["id"]: dict(p) for p in data["projects"]}
        self.documents = {}
        self.files = {}
        self.texts = {}
        for d in data["documents"]:
            doc = {"has_original_text": 0, "has_translated_text": 0, "is_reference": 0,
                   "status": "PENDING", "progress": 0}
            doc.update({k: v for k, v in d.items() if k != "path"})
            with open(os.path.join(base, d["path"]), "rb") as f:
                self.files[doc["id"]] = f.read()
            self.documents[doc["id"]] = doc
        self.questions = {int(k): v for k, v in data["catalogs"].items()}
        self.results = []
        self.next_id = max(self.documents, default=0) + 1


def route(method, path):
    """Yields (handler name, numeric path arguments) for a path below /api/dc."""
    routes = [
        ("GET", r"/projects/(\d+)", "get_project"),
        ("POST", r"/projects/(\d+)/start", "start_project"),
        ("PUT", r"/projects/(\d+)/progress", "project_progress"),
        ("POST", r"/projects/(\d+)/complete", "complete_project"),
        ("GET", r"/projects/(\d+)/documents", "get_documents"),
        ("DELETE", r"/projects/(\d+)/references", "delete_references"),
        ("POST", r"/projects/(\d+)/results", "save_result"),
        ("DELETE", r"/projects/(\d+)/results", "delete_results"),
        ("GET", r"/documents/(\d+)/file", "download_file"),
        ("GET", r"/documents/(\d+)/texts", "get_texts"),
        ("PUT", r"/documents/(\d+)/texts", "put_texts"),
        ("PUT", r"/documents/(\d+)/progress", "document_progress"),
        ("POST", r"/documents/(\d+)/references", "insert_reference"),
        ("GET", r"/catalogs/(\d+)/questions", "get_questions"),
        ("POST", r"/ai-costs", "ai_costs"),
    ]
    path = path.split("?")[0].rstrip("/")
    if not path.startswith("/api/dc/"):
        return None, ()
    path = path[len("/api/dc"):]
    for m, pattern, name in routes:
        match = re.fullmatch(pattern, path)
        if m == method and match:
            return name, tuple(int(g) for g in match.groups())
    return None, ()


class Handler(BaseHTTPRequestHandler):
    store = None

    def log_message(self, fmt, *args):
        pass

    def handle_any(self, method):
        name, args = route(method, self.path)
        if name is None:
            return self.reply(404, {"error": f"no route for {method} {self.path}"})
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        body = json.loads(raw) if raw.strip() else {}
        with self.store.lock:
            getattr(self, name)(body, *args)

    do_GET = lambda self: self.handle_any("GET")
    do_POST = lambda self: self.handle_any("POST")
    do_PUT = lambda self: self.handle_any("PUT")
    do_DELETE = lambda self: self.handle_any("DELETE")

    def reply(self, status, payload=None, content_type="application/json", raw=None):
        data = raw if raw is not None else json.dumps(payload, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def say(self, text):
        print(text, flush=True)

    # --- projects ---
    def get_project(self, body, pid):
        p = self.store.projects.get(pid)
        if p is None:
            return self.reply(404, {"error": "project not found"})
        self.say(f"GET project {pid}: status {p['status']}")
        self.reply(200, p)

    def start_project(self, body, pid):
        p = self.store.projects.get(pid)
        if p is None or p["status"] != "PENDING":
            self.say(f"START project {pid}: refused (409)")
            return self.reply(409, {"error": "project is not PENDING"})
        p["status"] = "IN_PROGRESS"
        self.say(f"START project {pid}: IN_PROGRESS")
        self.reply(200, p)

    def project_progress(self, body, pid):
        self.say(f"PROGRESS project {pid}: {body.get('progress')}% phase {body.get('current_phase')} "
                 f"doc {body.get('current_doc_id')} question {body.get('current_question_id')} "
                 f"eta {body.get('estimated_completion_at')}")
        self.reply(200, {})

    def complete_project(self, body, pid):
        p = self.store.projects[pid]
        p["status"] = "COMPLETED"
        out = self.store.out_dir
        os.makedirs(out, exist_ok=True)
        report = body.get("report_markdown") or ""
        with open(os.path.join(out, f"project_{pid}_report.md"), "w", encoding="utf-8") as f:
            f.write(report)
        pdfs = body.get("document_pdfs") or []
        for entry in pdfs:
            with open(os.path.join(out, os.path.basename(entry["filename"])), "wb") as f:
                f.write(base64.b64decode(entry["content"]))
        saved = sum(1 for r in self.store.results if r["project_id"] == pid)
        self.say(f"COMPLETE project {pid}: COMPLETED, report {len(report)} chars, {len(pdfs)} PDF(s) "
                 f"{[e['filename'] for e in pdfs]}, {saved} result(s) saved, written to {out}")
        self.reply(200, p)

    def get_documents(self, body, pid):
        items = [d for d in self.store.documents.values() if d["project_id"] == pid]
        self.say(f"GET documents of project {pid}: {len(items)}")
        self.reply(200, {"items": items})

    def delete_references(self, body, pid):
        refs = [i for i, d in self.store.documents.items() if d["project_id"] == pid and d["is_reference"] == 1]
        for i in refs:
            del self.store.documents[i]
        self.say(f"DELETE references of project {pid}: {len(refs)}")
        self.reply(200, {"deleted": len(refs)})

    def save_result(self, body, pid):
        self.store.results.append(dict(body, project_id=pid))
        self.say(f"RESULT project {pid}: question {body.get('question_id')} doc {body.get('doc_id')} "
                 f"{body.get('result_type')} score {body.get('score')} deviation {body.get('deviation')} "
                 f"warning {body.get('warning')}")
        self.reply(201, {})

    def delete_results(self, body, pid):
        before = len(self.store.results)
        self.store.results = [r for r in self.store.results if r["project_id"] != pid]
        self.say(f"DELETE results of project {pid}: {before - len(self.store.results)}")
        self.reply(200, {})

    # --- documents ---
    def document(self, did):
        doc = self.store.documents.get(did)
        if doc is None:
            self.reply(404, {"error": "document not found"})
        return doc

    def download_file(self, body, did):
        doc = self.document(did)
        if doc is not None:
            self.say(f"FILE document {did}: {doc['filename']} ({doc['mime_type']})")
            self.reply(200, content_type=doc["mime_type"], raw=self.store.files[did])

    def get_texts(self, body, did):
        if self.document(did) is not None:
            self.reply(200, self.store.texts.get(did, {"original_text": None, "translated_text": None}))

    def put_texts(self, body, did):
        doc = self.document(did)
        if doc is not None:
            self.store.texts[did] = {"original_text": body.get("original_text"),
                                     "translated_text": body.get("translated_text")}
            doc["has_original_text"] = 1
            doc["has_translated_text"] = 1 if body.get("translated_text") else 0
            self.say(f"TEXTS document {did}: original {len(body.get('original_text') or '')} chars, "
                     f"translated {len(body.get('translated_text') or '')} chars")
            self.reply(200, {})

    def document_progress(self, body, did):
        doc = self.document(did)
        if doc is not None:
            if body.get("progress") is not None:
                doc["progress"] = body["progress"]
            if body.get("status") is not None:
                doc["status"] = body["status"]
            self.say(f"DOC PROGRESS document {did}: {doc['progress']}% {doc['status']}")
            self.reply(200, {})

    def insert_reference(self, body, parent_id):
        parent = self.document(parent_id)
        if parent is None:
            return
        rid = self.store.next_id
        self.store.next_id += 1
        self.store.documents[rid] = {
            "id": rid, "project_id": parent["project_id"], "filename": body.get("filename"),
            "mime_type": body.get("mime_type"), "catalog_id": None, "has_original_text": 0,
            "has_translated_text": 0, "is_reference": 1, "parent_document_id": parent_id,
            "source_url": body.get("source_url"), "status": "PENDING", "progress": 0}
        self.store.files[rid] = base64.b64decode(body.get("content") or "")
        self.say(f"REFERENCE document {rid} for {parent_id}: {body.get('source_url')} "
                 f"({len(self.store.files[rid])} bytes)")
        self.reply(201, {"id": rid})

    # --- catalogs and costs ---
    def get_questions(self, body, cid):
        items = self.store.questions.get(cid, [])
        self.say(f"GET questions of catalog {cid}: {len(items)}")
        self.reply(200, {"items": items})

    def ai_costs(self, body):
        self.say(f"AI COST {body.get('model_key')} {body.get('operation')} project {body.get('project_id')}: "
                 f"{body.get('input_tokens')} in / {body.get('output_tokens')} out")
        self.reply(201, {})


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("data_file")
    parser.add_argument("out_dir")
    parser.add_argument("--port", type=int, default=8180)
    args = parser.parse_args()
    Handler.store = Store(args.data_file, args.out_dir)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"ORDS stand-in on http://127.0.0.1:{args.port}/api/dc", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        sys.exit(0)


if __name__ == "__main__":
    main()
