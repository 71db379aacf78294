<script>
// poll form onsubmit: allow sending only when an answer is chosen
function CheckSelection() {
    var inputs = document.querySelectorAll('form input[type="radio"], form input[type="checkbox"]');
    for (var i = 0; i < inputs.length; i++) {
        if (inputs[i].checked) return true;
    }
    alert('Выберите вариант ответа');
    return false;
}
</script>
