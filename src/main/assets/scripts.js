<script>
// .vtip onclick: show the footnote (title attribute or inner .tip) with alert()
function showNotice(el) {
    var note = el.getAttribute('title');
    if (!note) {
        var tip = el.querySelector('.tip');
        if (tip) note = tip.textContent;
    }
    if (window.event && window.event.stopPropagation) window.event.stopPropagation();
    if (note) alert(note.trim());
    return false;
}
</script>
