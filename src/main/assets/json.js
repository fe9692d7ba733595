/*
 * JSON for widget page scripts: the browser's own JSON object when it has one, else a small
 * parse/stringify of the same shape.
 */
if (typeof JSON == 'undefined') {
	JSON = {
		parse: function(text) {
			/* accept only JSON tokens once the string literals are blanked out */
			var bare = String(text).replace(/"(\\.|[^"\\])*"/g, '""');
			if (/[^\[\]{},:0-9.eE+\-truefalsn" \t\r\n]/.test(bare)) {
				throw new SyntaxError('JSON.parse');
			}
			return eval('(' + text + ')');
		},
		stringify: function(value) {
			var i, out, type = typeof value;
			if (value === null || type == 'boolean') {
				return String(value);
			}
			if (type == 'number') {
				return isFinite(value) ? String(value) : 'null';
			}
			if (type == 'string') {
				return '"' + value.replace(/[\\"\u0000-\u001f]/g, function(c) {
					return '\\u' + ('000' + c.charCodeAt(0).toString(16)).slice(-4);
				}) + '"';
			}
			if (type != 'object') {
				return undefined;
			}
			out = [];
			if (value instanceof Array) {
				for (i = 0; i < value.length; i++) {
					var item = JSON.stringify(value[i]);
					out.push(item === undefined ? 'null' : item);
				}
				return '[' + out.join(',') + ']';
			}
			for (i in value) {
				if (value.hasOwnProperty(i)) {
					var member = JSON.stringify(value[i]);
					if (member !== undefined) {
						out.push(JSON.stringify(i) + ':' + member);
					}
				}
			}
			return '{' + out.join(',') + '}';
		}
	};
}
