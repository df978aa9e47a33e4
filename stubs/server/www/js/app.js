window.pronoShell = true;
