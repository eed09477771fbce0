# Stand-in for the home-gateway helper installer script. The powershell.exe stand-in recognises it by
# its file name and records the helper as installed (stubs/README.md); nothing here is run.
