<script>
// mode 3: #click_area onclick switches between translation and original
function singleSwith() {
    var area = document.getElementById('click_area');
    if (area) area.classList.toggle('show_original');
    return false;
}
</script>
