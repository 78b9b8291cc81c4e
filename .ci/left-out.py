#!/usr/bin/env python3
"""Checks that every .java file of the parts is either compiled by pom.xml or accounted for in the
"Left out" section of README.md: named there (class name, path or glob in backticks) under a
heading that names its part, or of the same package and name as a class that another part compiles."""
import fnmatch, glob, os, re, sys
os.chdir(os.path.join(os.path.dirname(os.path.abspath(__file__)), '..'))

def to_regex(pattern):
    out = ''
    for i, part in enumerate(re.split(r'(\*\*/|\*\*|\*)', pattern)):
        out += {'**/': '(?:.*/)?', '**': '.*', '*': '[^/]*'}.get(part, re.escape(part))
    return re.compile(out + '$')

pom = open('pom.xml', encoding='utf-8').read()
compile_conf = pom[pom.index('<id>default-compile</id>'):]
compile_conf = compile_conf[:compile_conf.index('</configuration>')]
includes = [to_regex(p) for p in re.findall(r'<include>(.*?)</include>', compile_conf)]
excludes = [to_regex(p) for p in re.findall(r'<exclude>(.*?)</exclude>', compile_conf)]
files = sorted(glob.glob('[0-9][0-9][0-9]_*/src/main/java/**/*.java', recursive=True))
compiled = {f for f in files if any(r.match(f) for r in includes) and not any(r.match(f) for r in excludes)}
compiled_names = {f.split('/src/main/java/', 1)[1] for f in compiled}

readme = open('README.md', encoding='utf-8').read()
section = readme[readme.index('\n## Left out'):]
section = re.split(r'\n## ', section[1:])[0]
by_part = {}
for block in re.split(r'\n(?=### )', section):
    heading = block.split('\n', 1)[0]
    tokens = re.findall(r'`([^`\s]+)`', block)
    for part in re.findall(r'\b\d\d\d_\w+', heading):
        by_part.setdefault(part, []).extend(tokens)

def matches(token, path):
    name = path.split('/src/main/java/', 1)[1][:-len('.java')]
    token = token.replace('.', '/').rstrip('/')
    return token == '/'.join(name.split('/')[-token.count('/') - 1:]) or '*' in token and fnmatch.fnmatch(name, '*' + token)

def covered(path):
    part, name = path.split('/src/main/java/', 1)
    return name in compiled_names or any(matches(t, path) for t in by_part.get(part, []))

missing = [f for f in files if f not in compiled and not covered(f)]
print('%d files, %d compiled, %d left out, %d not accounted for' % (
    len(files), len(compiled), len(files) - len(compiled), len(missing)))
for f in missing:
    print('  ' + f)
# Names of the list that now stand only for compiled files (stale, unless the text names them as
# the built counterpart of a class that stays out).
for part, tokens in sorted(by_part.items()):
    ours = [f for f in files if f.startswith(part + '/')]
    for token in sorted(set(tokens)):
        hits = [f for f in ours if matches(token, f)]
        if hits and all(f in compiled for f in hits):
            print('note: %s `%s` is compiled' % (part, token))
sys.exit(1 if missing else 0)
