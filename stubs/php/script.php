<?php
// Stand-in for the server script of the "phpscript1" and "phpscript1_mysql1" accounts (remote/PhpAccount,
// remote/PhpRemoteAccount); the real script is not in the repository. Written from the clients' protocol:
// POST form or multipart fields token1/token2/username/password/action (+ from, to, path, time, id),
// JSON replies ({"status":"error","message":..} on failure), raw bytes for "download". Any token and login
// are accepted. Files live under the folder in the SCRIPT_ROOT environment variable; for the MySQL type its
// first-level folders stand for databases and their files for tables. Run: SCRIPT_ROOT=dir php -S 127.0.0.1:PORT script.php
$root = getenv('SCRIPT_ROOT');
$p = function ($k) use ($root) { return $root . '/' . ltrim($_POST[$k] ?? '', '/'); };
function reply($data) { header('Content-Type: application/json'); echo json_encode($data + ['status' => 'ok']); exit; }
function fail($message) { reply(['status' => 'error', 'message' => $message]); }
function rmtree($d) { foreach (array_diff(scandir($d), ['.', '..']) as $f) is_dir("$d/$f") ? rmtree("$d/$f") : unlink("$d/$f"); return rmdir($d); }
switch ($_POST['action'] ?? '') {
	case 'generalinformation':
		reply(['current_user' => ['username' => $_POST['username'] ?? '', 'path_default' => '/', 'anonymous' => !isset($_POST['username'])]]);
	case 'serverinformation':
		reply(['phpversion' => phpversion(), 'basedir' => $root]);
	case 'listfiles':
		$data = [];
		foreach (array_diff(scandir($p('path')) ?: [], ['.', '..']) as $f) {
			$s = stat($p('path') . "/$f");
			$data[] = ['filename' => $f, 'filemtime' => $s['mtime'], 'fileatime' => $s['atime'], 'filectime' => $s['ctime'], 'filesize' => $s['size'],
				'fileperms_octal' => substr(sprintf('%o', $s['mode']), -4), 'is_dir' => is_dir($p('path') . "/$f"), 'is_file' => is_file($p('path') . "/$f")];
		}
		reply(['data' => $data]);
	case 'download':
		is_file($p('from')) ? readfile($p('from')) : http_response_code(404);
		exit;
	case 'upload':
		move_uploaded_file($_FILES['filename1']['tmp_name'], $p('to')) || fail('upload failed');
		if (($_POST['time_lastmodified'] ?? '') !== '')
			touch($p('to'), (int) $_POST['time_lastmodified']);
		reply([]);
	case 'existsdir':
		reply(['id' => is_dir($p('from')) ? 'exists' : 'notexists']);
	case 'createdir':
		is_dir($p('from')) || mkdir($p('from')) || fail('mkdir failed');
		reply([]);
	case 'deletefile':
		unlink($p('from')) || fail('delete failed');
		reply([]);
	case 'deletedir':
		rmtree($p('from')) || fail('delete failed');
		reply([]);
	case 'truncatefile':
		file_put_contents($p('from'), '') !== false || fail('truncate failed');
		reply([]);
	case 'copyfile':
		copy($p('from'), $p('to')) || fail('copy failed');
		reply([]);
	case 'renamefile':
	case 'renamedir':
		rename($p('from'), $p('to')) || fail('rename failed');
		reply([]);
	case 'touch':
		touch($p('from'), (int) $_POST['time']) || fail('touch failed');
		reply([]);
	case 'chmod':
		chmod($p('from'), octdec($_POST['id'])) || fail('chmod failed');
		reply([]);
}
fail('unknown action');
