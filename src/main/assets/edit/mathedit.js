/* Formula model shared by the editor and result pages. A row is {a: [nodes], p: owner node};
   a node is a token {k: 's', v: key} or a template {k: kind, c: [rows], p: row}. Rows are read
   from LaTeX and written out as LaTeX (mode 0), engine formula (1), HTML (2) or plain text (3). */
var MathModel = (function () {
    // token key -> [LaTeX, formula, HTML, class]; classes: n number, v factor, o operator,
    // ( and ), q postfix, l line break
    var T = {
        '*': ['\\times ', '*', '×', 'o'], '/': ['\\div ', '/', '÷', 'o'], '=': ['=', '==', '=', 'o'],
        '<': ['<', '<', '&lt;', 'o'], '>': ['>', '>', '&gt;', 'o'], '<=': ['\\le ', '<=', '≤', 'o'],
        '>=': ['\\ge ', '>=', '≥', 'o'], '-': ['-', '-', '−', 'o'], '&': ['', '', '', 'o'],
        pi: ['\\pi ', 'Pi', 'π', 'v'], inf: ['\\infty ', 'Infinity', '∞', 'v'], e: ['e', 'E', 'e', 'v'],
        i: ['i', 'I', 'i', 'v'], '(': ['(', '(', '(', '('], ')': [')', ')', ')', ')'],
        '!': ['!', '!', '!', 'q'], deg: ['^{\\circ}', '*Degree', '°', 'q'],
        min: ['^{\\prime}', '', '′', 'q'], sec: ['^{\\pprime}', '', '″', 'q'],
        newline: ['\\newline ', '\\n', '<br>', 'l'], to: ['\\to ', '->', '→', 'o'],
        '{': ['\\{', '{', '{', 'o'], '}': ['\\}', '}', '}', 'o']
    };
    // template -> [child count, LaTeX, formula, HTML, text]; $0.. children (%0.. bracketed unless
    // plain), $v variable, $n name
    var F = {
        frac: [2, '\\frac{$0}{$1}', '(($0)/($1))', '<span class="fr"><span>$0</span><span class="de">$1</span></span>', '%0/%1'],
        sqrt: [1, '\\sqrt{$0}', 'Sqrt($0)', '√<span class="sq">$0</span>', '√%0'],
        pow: [1, '^{$0}', '^($0)', '<sup>$0</sup>', '^%0'],
        abs: [1, '\\left|$0\\right|', 'Abs($0)', '|$0|', '|$0|'],
        fn: [1, '\\$n($0)', '$N($0)', '$n($0)', '$n($0)'],
        log: [2, '\\log_{$0}{$1}', 'Log($0,$1)', 'log<sub>$0</sub>($1)', 'log_%0($1)'],
        int: [3, '\\int_{$0}^{$1}{$2}d{$v}', 'NIntegrate($2,{$v,$0,$1})', '∫<sub>$0</sub><sup>$1</sup>$2 d$v', '∫($0,$1) $2 d$v'],
        lim: [2, '\\lim_{$v\\to $0}{$1}', 'Limit($1,$v->$0)', 'lim<sub>$v→$0</sub> $1', 'lim($v→$0) $1'],
        grp: [1, '{$0}', '($0)', '$0', '$0']
    };
    var FN = {ln: 'Log', lg: 'Log10'};
    var SYM = {pm: '±', mp: '∓', ne: '≠', neq: '≠', approx: '≈', 'in': '∈', cup: '∪', cap: '∩',
        lor: '∨', vee: '∨', land: '∧', wedge: '∧', cdots: '…', ldots: '…', implies: '⇒'};
    var FUNCS = ['sin', 'cos', 'tan', 'cot', 'sec', 'csc', 'arcsin', 'arccos', 'arctan', 'ln', 'lg',
        'sinh', 'cosh', 'tanh'];
    var CUR = '<span id="cur"></span>', PH = '<i class="ph">□</i>';

    function esc(s) {
        return s.replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;');
    }

    function tok(v) {
        return T[v] || (/^[0-9.]$/.test(v) ? [v, v, v, 'n'] : /^[A-Za-z]$/.test(v) ? [v, v, v, 'v']
            : [v, v, esc(v), 'o']);
    }

    function row(owner) {
        return {a: [], p: owner || null};
    }

    function node(k, v) {
        var n = {k: k, c: [], p: null, v: v};
        if (k != 's')
            for (var i = 0; i < F[k][0]; i++) n.c.push(row(n));
        return n;
    }

    function add(r, n) {
        n.p = r;
        r.a.push(n);
        return n;
    }

    function cls(n) {
        return n.k == 's' ? tok(n.v)[3] : n.k == 'pow' ? 'q' : 't';
    }

    function isEmpty(n) {
        for (var i = 0; i < n.c.length; i++) if (n.c[i].a.length) return false;
        return true;
    }

    // From a[i], numbers each followed by °, ′ or ″ in that order, with a ′ or ″ among them:
    // [engine formula DegreeMinuteSecond(d,m,s), index after them]; else null.
    function dms(a, i) {
        var v = [0, 0, 0], u = -1, j = i, x;
        for (;; j = k + 1, u = x) {
            var k = j;
            if (a[j] && a[j].k == 'grp') k++;
            else while (k < a.length && cls(a[k]) == 'n') k++;
            x = k > j && k < a.length && a[k].k == 's' ? ['deg', 'min', 'sec'].indexOf(a[k].v) : -1;
            if (x <= u) break;
            v[x] = emit(a[j].k == 'grp' ? a[j].c[0] : {a: a.slice(j, k)}, 1);
        }
        return u > 0 ? ['DegreeMinuteSecond(' + v.join(',') + ')', j] : null;
    }

    // Writes a row in mode m; with cur (HTML mode) the cursor is drawn where it stands.
    function emit(r, m, cur) {
        var s = '', a = r.a, prev = null, d;
        if (m == 1 && !a.length) return '**';
        for (var i = 0; i < a.length; i++) {
            if (cur && cur.r === r && cur.i === i) s += CUR;
            var n = a[i], c = cls(n);
            // explicit product between two adjacent factors
            if (m == 1 && prev && /[nv)qt]/.test(cls(prev)) && /[nv(t]/.test(c)
                    && !(c == 'n' && cls(prev) == 'n'))
                s += '*';
            if (m == 1 && (d = dms(a, i))) {
                s += d[0];
                n = a[i = d[1] - 1];
            } else if (n.k == 's') {
                s += m == 3 ? tok(n.v)[2] : tok(n.v)[m];
            } else {
                var parts = [];
                for (var j = 0; j < n.c.length; j++) parts.push(emit(n.c[j], m, cur));
                s += F[n.k][m + 1].replace(/([$%])(\d|v|n|N)/g, function (x, d, g) {
                    return g == 'v' ? n.v : g == 'n' ? n.name : g == 'N' ? (FN[n.name] || n.name)
                        : d == '$' || /^[\w.π∞]+$/.test(parts[+g]) ? parts[+g] : '(' + parts[+g] + ')';
                });
            }
            prev = n;
        }
        if (cur && cur.r === r && cur.i === a.length) s += CUR;
        else if (m >= 2 && !a.length && r.p) s = m == 2 ? PH : '';
        return s;
    }

    function text(r) {
        return emit(r, 3).replace(/<br>/g, '\n').replace(/&lt;/g, '<').replace(/&gt;/g, '>')
            .replace(/&amp;/g, '&').replace(/□/g, '');
    }

    // Reads LaTeX (the editor's own, examples, history rows, engine TeX) into a row; never throws
    // on unknown input, which is dropped.
    function parse(s) {
        s = String(s == null ? '' : s);
        var p = 0;

        function ws() {
            while (p < s.length && /\s/.test(s.charAt(p))) p++;
        }

        function at(t) {
            return s.substr(p, t.length) == t;
        }

        function cmd() {
            var m = /^\\([A-Za-z]+|.?)/.exec(s.substr(p));
            p += m[0].length;
            return m[1];
        }

        function stop(end) {
            ws();
            if (p >= s.length || at('}')) return true;
            if (end == '|') return at('|') || at('\\rvert') || at('\\vert') || at('\\right');
            if (end == 'd') return at('d') && /[A-Za-z{]/.test(s.charAt(p + 1));
            return end && end != ')' && at(end);
        }

        function group(end) {
            var r = row(), depth = 0;
            while (!stop(end)) {
                if (end == ')' && at(')') && depth-- == 0) break;
                if (end == ')' && at('(')) depth++;
                atom(r);
            }
            return r;
        }

        function skip(t) {
            ws();
            if (at(t)) p += t.length;
        }

        function arg() {
            ws();
            if (at('{')) {
                p++;
                var r = group('}');
                skip('}');
                return r;
            }
            var g = row();
            atom(g);
            return g;
        }

        function farg() {
            ws();
            var r;
            if (at('\\left(')) {
                p += 6;
                r = group('\\right');
                skip('\\right');
                skip(')');
            } else if (at('(')) {
                p++;
                r = group(')');
                skip(')');
            } else r = arg();
            return r;
        }

        function put(r, k, rows) {
            var n = add(r, node(k));
            for (var i = 0; rows && i < rows.length; i++) {
                n.c[i] = rows[i];
                rows[i].p = n;
            }
            return n;
        }

        function rawText() {
            ws();
            var t = '';
            if (at('{')) {
                var e = s.indexOf('}', p);
                if (e < 0) e = s.length;
                t = s.substring(p + 1, e);
                p = e + 1;
            }
            return t;
        }

        function command(r) {
            var c = cmd(), n;
            if (/^[dt]?frac$/.test(c)) {
                var a = arg();
                put(r, 'frac', [a, arg()]);
            } else if (c == 'sqrt') {
                ws();
                if (at('[')) p = Math.max(p, s.indexOf(']', p) + 1);
                put(r, 'sqrt', [arg()]);
            } else if (/^(times|cdot|ast)$/.test(c)) add(r, node('s', '*'));
            else if (c == 'div') add(r, node('s', '/'));
            else if (/^(le|leq|leqslant)$/.test(c)) add(r, node('s', '<='));
            else if (/^(ge|geq|geqslant)$/.test(c)) add(r, node('s', '>='));
            else if (c == 'lt' || c == 'gt') add(r, node('s', c == 'lt' ? '<' : '>'));
            else if (c == 'pi') add(r, node('s', 'pi'));
            else if (c == 'infty' || c == 'infinity') add(r, node('s', 'inf'));
            else if (c == 'circ') add(r, node('s', 'deg'));
            else if (c == 'prime') add(r, node('s', 'min'));
            else if (c == 'pprime') add(r, node('s', 'sec'));
            else if (c == 'newline' || c == '\\') add(r, node('s', 'newline'));
            else if (c == 'to' || c == 'rightarrow') add(r, node('s', 'to'));
            else if (c == '{' || c == '}') add(r, node('s', c));
            else if (FUNCS.indexOf(c) >= 0) {
                n = put(r, 'fn', [farg()]);
                n.name = c;
            } else if (c == 'exp') {
                add(r, node('s', 'e'));
                put(r, 'pow', [farg()]);
            } else if (c == 'log') {
                ws();
                if (at('_')) {
                    p++;
                    var b = arg();
                    put(r, 'log', [b, farg()]);
                } else {
                    n = put(r, 'fn', [farg()]);
                    n.name = 'ln';
                }
            } else if (c == 'int') {
                var lo = row(), hi = row(), f, v = '';
                for (var k = 0; k < 2; k++) {
                    ws();
                    if (at('_')) {
                        p++;
                        lo = arg();
                    } else if (at('^')) {
                        p++;
                        hi = arg();
                    }
                }
                ws();
                f = at('{') ? arg() : group('d');
                ws();
                if (at('d')) {
                    p++;
                    v = emit(arg(), 0);
                }
                put(r, 'int', [lo, hi, f]).v = v || 'x';
            } else if (c == 'lim') {
                var to = row(), vr = '';
                ws();
                if (at('_')) {
                    p++;
                    ws();
                    if (at('{')) {
                        p++;
                        vr = emit(group('\\to'), 0);
                        if (at('\\to')) cmd();
                        to = group('}');
                        skip('}');
                    }
                }
                put(r, 'lim', [to, arg()]).v = vr || 'x';
            } else if (c == 'left') {
                ws();
                if (at('|') || at('\\lvert') || at('\\vert')) {
                    if (at('|')) p++; else cmd();
                    var g = group('|');
                    skip('\\right');
                    if (at('|')) p++; else if (at('\\')) cmd();
                    put(r, 'abs', [g]);
                } else if (at('(') || at('[')) {
                    add(r, node('s', s.charAt(p++)));
                } else if (at('\\{')) {
                    p += 2;
                    add(r, node('s', '{'));
                } else if (at('.')) p++;
            } else if (c == 'right') {
                ws();
                if (at(')') || at(']')) {
                    add(r, node('s', s.charAt(p++)));
                } else if (at('\\}')) {
                    p += 2;
                    add(r, node('s', '}'));
                } else if (at('.') || at('|')) p++;
            } else if (c == 'lvert' || c == 'vert' || c == '|') {
                var g2 = group('|');
                if (at('|')) p++; else if (!at('}') && p < s.length) cmd();
                put(r, 'abs', [g2]);
            } else if (/^(text|mathrm|operatorname|mathit|mathbf|textrm)$/.test(c)) {
                var t = rawText();
                for (var j = 0; j < t.length; j++) add(r, node('s', t.charAt(j)));
            } else if (c == 'begin' || c == 'end') rawText();
            else if (SYM[c]) add(r, node('s', SYM[c]));
            // spacing commands and unknown commands are dropped
        }

        function atom(r) {
            ws();
            if (p >= s.length) return;
            var ch = s.charAt(p);
            if (ch == '\\') {
                command(r);
                return;
            }
            p++;
            if (ch == '{') {
                var g = group('}');
                skip('}');
                ws();
                if (at('^') && g.a.length > 1) {
                    put(r, 'grp', [g]);
                } else {
                    for (var i = 0; i < g.a.length; i++) add(r, g.a[i]);
                }
            } else if (ch == '^') {
                var e = arg();
                if (e.a.length == 1 && /^(deg|min|sec)$/.test(e.a[0].v)) add(r, e.a[0]);
                else put(r, 'pow', [e]);
            } else if (ch == '_') {
                arg();
            } else if (ch == '|') {
                var b = group('|');
                if (at('|')) p++;
                put(r, 'abs', [b]);
            } else if ((ch == '<' || ch == '>') && at('=')) {
                p++;
                add(r, node('s', ch + '='));
            } else if (ch == '=' && at('=')) {
                p++;
                add(r, node('s', '='));
            } else if (ch != '}' && ch != '~' && ch != '$') {
                add(r, node('s', ch));
            }
        }

        var root = row();
        while (p < s.length) {
            var before = p;
            atom(root);
            if (at('}')) p++;
            if (p == before) p++;
        }
        return root;
    }

    return {
        T: T, F: F, FUNCS: FUNCS, row: row, node: node, isEmpty: isEmpty, parse: parse,
        latex: function (r) { return emit(r, 0); },
        formula: function (r) { return emit(r, 1); },
        html: function (r, cur) { return emit(r, 2, cur); },
        text: text
    };
})();
