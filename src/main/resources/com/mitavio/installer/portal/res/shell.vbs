' Elevation script: runs javaws with the launch URL (the first argument) through the "runas" verb,
' so that Windows asks for administrator rights under UAC.
Set shell = CreateObject("Shell.Application")
shell.ShellExecute "javaws", WScript.Arguments(0), "", "runas", 1
