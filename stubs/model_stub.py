#!/usr/bin/env python3
"""Stand-in for the AI model server: Ollama's POST /api/chat and Mistral's POST /v1/chat/completions.

Both answer alike (non-streaming), computed from the request by the system prompt that dc sends:
translation gives the text back unchanged; the reference search gives the http(s) URLs in the
document; an evaluation scores each question by the share of its significant words found in the
document; images (Ollama's "images") are read with Debian's tesseract. Token counts come from
the text lengths.

    python3 stubs/model_stub.py [--port 11434]
"""
import argparse
import base64
import json
import re
import shutil
import subprocess
import sys
import tempfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

WORD = re.compile(r"[A-Za-zÄÖÜäöüß]{5,}")
URL = re.compile(r"https?://[^\s<>\"'()\[\]]+")
STOPWORDS = {"nicht", "einer", "eines", "einem", "werden", "wird", "sind", "sowie", "durch",
             "gegen", "dieser", "diese", "dieses", "welche", "welcher", "werden", "wurde",
             "haben", "kann", "können", "müssen", "muss", "sollen", "unter", "oder"}


class ModelError(Exception):
    pass


def significant_words(text):
    return {w.lower() for w in WORD.findall(text)} - STOPWORDS


def result_type(score, threshold):
    if score >= threshold:
        return "OK"
    if score < threshold / 2:
        return "NOK"
    return "UNKLAR"


def evaluate(question, threshold, document):
    """Score, answer and comment for one question against the document text."""
    words = significant_words(question)
    doc_words = significant_words(document)
    found = words & doc_words
    score = round(100 * len(found) / len(words)) if words else 0
    best_line, best_hits = "", 0
    for line in document.splitlines():
        hits = len(words & significant_words(line))
        if hits > best_hits:
            best_line, best_hits = line.strip(), hits
    answer = f'Das Dokument regelt dies: "{best_line}"' if best_line else "Das Dokument enthält dazu keine Aussage."
    rtype = result_type(score, threshold)
    comment = f"{len(found)} von {len(words)} Schlüsselbegriffen im Dokument gefunden."
    return {"answer": answer, "score": score, "result_type": rtype, "the_comment": comment}


def threshold_of(block):
    m = re.search(r"\*\*Schwellwert:\*\*\s*(\d+)%", block)
    return int(m.group(1)) if m else 70


def question_text(block):
    """The question's text: the block up to its first bold marker or separator."""
    return re.split(r"\n\*\*|\n---", block, maxsplit=1)[0].strip()


def answer_batch(user):
    document = user.split("## Zu prüfendes Dokument", 1)[1].split("## Prüffragen", 1)[0]
    parts = re.split(r"### Frage \d+ \(ID: (\d+), Kategorie: [^)]*\)", user)
    results = []
    for qid, block in zip(parts[1::2], parts[2::2]):
        entry = {"question_id": int(qid)}
        entry.update(evaluate(question_text(block), threshold_of(block), document))
        results.append(entry)
    return json.dumps(results, ensure_ascii=False)


def answer_single(user):
    document = user.split("## Zu prüfendes Dokument", 1)[1].split("## Prüffrage (", 1)[0]
    block = user.split("## Prüffrage (", 1)[1].split(")\n", 1)[1]
    return json.dumps(evaluate(question_text(block), threshold_of(block), document), ensure_ascii=False)


def read_images(images):
    if shutil.which("tesseract") is None:
        raise ModelError("tesseract is missing: apt-get install tesseract-ocr")
    texts = []
    for image in images:
        with tempfile.NamedTemporaryFile(suffix=".img") as f:
            f.write(base64.b64decode(image))
            f.flush()
            done = subprocess.run(["tesseract", f.name, "stdout"], capture_output=True, text=True)
            if done.returncode != 0:
                raise ModelError("tesseract failed: " + done.stderr.strip())
            texts.append(done.stdout.strip())
    return "\n\n".join(texts)


def answer(system, user, images):
    if images:
        return read_images(images)
    if "Übersetzer" in system:
        return user
    if "EXTERNE Dokumente" in system:
        urls = [u.rstrip(".,;:") for u in URL.findall(user)]
        return json.dumps(list(dict.fromkeys(urls)))
    if "## Prüffragen" in user:
        return answer_batch(user)
    if "## Prüffrage (" in user:
        return answer_single(user)
    raise ModelError("no known prompt in the request")


def text_of(content):
    """Message content as text: a string, or Mistral's list of parts."""
    if isinstance(content, list):
        return "".join(p.get("text", "") for p in content if isinstance(p, dict))
    return content or ""


class Handler(BaseHTTPRequestHandler):
    def log_message(self, fmt, *args):
        pass

    def do_POST(self):
        path = self.path.split("?")[0].rstrip("/")
        if path not in ("/api/chat", "/v1/chat/completions"):
            return self.reply(404, {"error": f"no route for POST {self.path}"})
        request = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)))
        messages = request.get("messages", [])
        system = "\n".join(text_of(m.get("content")) for m in messages if m.get("role") == "system")
        user = "\n".join(text_of(m.get("content")) for m in messages if m.get("role") == "user")
        images = [i for m in messages for i in (m.get("images") or [])]
        try:
            text = answer(system, user, images)
        except ModelError as e:
            print(f"{path}: error: {e}", flush=True)
            return self.reply(500, {"error": str(e)})
        prompt_tokens, completion_tokens = max(1, len(system + user) // 4), max(1, len(text) // 4)
        print(f"{path}: {len(messages)} message(s), {prompt_tokens} in / {completion_tokens} out", flush=True)
        model = request.get("model", "")
        if path == "/api/chat":
            self.reply(200, {"model": model, "message": {"role": "assistant", "content": text},
                             "done": True, "done_reason": "stop",
                             "prompt_eval_count": prompt_tokens, "eval_count": completion_tokens})
        else:
            self.reply(200, {"id": "chat", "object": "chat.completion", "model": model,
                             "choices": [{"index": 0, "finish_reason": "stop",
                                          "message": {"role": "assistant", "content": text}}],
                             "usage": {"prompt_tokens": prompt_tokens, "completion_tokens": completion_tokens,
                                       "total_tokens": prompt_tokens + completion_tokens}})

    def reply(self, status, payload):
        data = json.dumps(payload, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=11434)
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"AI model stand-in on http://127.0.0.1:{args.port} (Ollama /api/chat, Mistral /v1/chat/completions)",
          flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        sys.exit(0)


if __name__ == "__main__":
    main()
