// The page's script, spliced into index.html by Main. All traffic and device work goes through the
// App bridge; Main answers by calling receive, notice, draft, permit and back.
function $(id) { return document.getElementById(id) }

// Pending App.net calls by id, settled by receive.
var pending = {}, count = 0, talk = []

function net(address, key, body) {
	return new Promise(function (done) {
		pending[++count] = done
		App.net(count, address, key, body)
	})
}

function receive(id, result) {
	var done = pending[id]
	delete pending[id]
	if (done) done(result)
}

function add(kind, text) {
	var line = document.createElement('div')
	line.className = kind
	line.textContent = text
	$('log').appendChild(line)
	line.scrollIntoView()
	return line
}

function button(line, label, run) {
	var press = document.createElement('button')
	press.textContent = label
	press.onclick = run
	line.appendChild(document.createElement('br'))
	line.appendChild(press)
}

function notice(text) { add('notice', text) }
function draft(text) { $('prompt').value = text }
function permit(value) { $('all').checked = value }

function back() {
	if (!$('panel').hidden) $('panel').hidden = true
	else App.quit()
}

// True, after a notice naming the status and any Retry-After seconds, when the call failed.
function failed(result) {
	if (result.status >= 200 && result.status < 300) return false
	notice('요청 실패 · 상태 ' + result.status + (result.retry ? ' · ' + result.retry + '초 뒤에 다시 시도하세요.' : ''))
	return true
}

// The prompt for a control; an empty prompt sends nothing.
function take() { return $('prompt').value.trim() }

async function send(text) {
	add('me', text)
	talk.push({ role: 'user', content: text })
	var result = await net($('address').value, $('key').value, JSON.stringify({ model: $('model').value, messages: talk }))
	if (failed(result)) return talk.pop()
	var answer = JSON.parse(result.body).choices[0].message.content
	talk.push({ role: 'assistant', content: answer })
	var line = add('reply', answer)
	button(line, '읽기', function () { App.readAloud(answer) })
	button(line, '복사', function () { App.copy(answer) })
}

// AI Horde works in turns: submit, check until done, read the status, then fetch the picture.
async function draw(text) {
	var horde = 'https://aihorde.net/api/v2/generate/', key = $('horde').value
	add('me', '그림: ' + text)
	var result = await net(horde + 'async', key, JSON.stringify({ prompt: text }))
	if (failed(result)) return
	var id = JSON.parse(result.body).id
	notice('그림을 그리는 중이에요.')
	do {
		await new Promise(function (wait) { setTimeout(wait, 5000) })
		result = await net(horde + 'check/' + id, key, '')
		if (failed(result)) return
	} while (!JSON.parse(result.body).done)
	result = await net(horde + 'status/' + id, key, '')
	if (failed(result)) return
	result = await net(JSON.parse(result.body).generations[0].img, '', '')
	if (failed(result)) return
	if (!result.image) return notice('그림을 받을 수 없어요.')
	var line = add('picture', '')
	var image = document.createElement('img')
	image.src = 'data:image/png;base64,' + result.image
	line.appendChild(image)
	button(line, '저장', function () { App.save(result.image) })
}

function start(work) {
	var text = take()
	if (!text) return
	$('prompt').value = ''
	work(text).catch(function () { notice('응답을 읽을 수 없어요.') })
}

$('send').onclick = function () { start(send) }
$('draw').onclick = function () { start(draw) }
$('speak').onclick = function () { App.dictation() }
$('phone').onclick = function () {
	if (!App.linked()) return App.access()
	var text = take()
	if (text) App.phone($('model').value, $('address').value, $('key').value, text)
}
$('act').onclick = function () {
	var text = take()
	if (text) App.action($('kind').value, text, $('auto').value, $('autokey').value)
}
$('open').onclick = function () { $('panel').hidden = !$('panel').hidden }

// The box stays as it was until Main answers with permit.
$('all').onchange = function () {
	var value = this.checked
	this.checked = !value
	App.permission(value)
}

;['address', 'key', 'model', 'auto', 'autokey', 'horde'].forEach(function (name) {
	$(name).value = localStorage.getItem(name) || ''
	$(name).onchange = function () { localStorage.setItem(name, this.value) }
})
