#!/usr/bin/env python3
"""Checks that every .java file left in the parts is accounted for in the "Left out" section of
README.md: named there (class name, path or glob in backticks) under a heading that names its part,
or of the same package and name as a class that src/main/java holds."""
import fnmatch, glob, os, re, sys
os.chdir(os.path.join(os.path.dirname(os.path.abspath(__file__)), '..'))

files = sorted(glob.glob('[0-9][0-9][0-9]_*/src/main/java/**/*.java', recursive=True))
compiled_names = {f[len('src/main/java/'):] for f in glob.glob('src/main/java/**/*.java', recursive=True)}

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

missing = [f for f in files if not covered(f)]
print('%d files compiled, %d left out in the parts, %d not accounted for' % (
    len(compiled_names), len(files), len(missing)))
for f in missing:
    print('  ' + f)
sys.exit(1 if missing else 0)
