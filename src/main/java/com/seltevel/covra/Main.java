package com.seltevel.covra;

import com.seltevel.covra.app.App;
import com.seltevel.covra.app.gui.AppTheme;
import com.seltevel.covra.app.gui.SessionLauncher;
import com.seltevel.covra.session.SessionConfig;
import com.seltevel.covra.session.Settings;
import com.seltevel.covra.session.ToolLocator;
import com.seltevel.covra.utils.Constants;

import java.awt.Desktop;
import java.awt.Image;
import java.awt.Taskbar;
import java.io.File;
import java.util.Date;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * File: Main.java
 * Package: com.seltevel.covra
 */
public class Main {

	public static void main(String[] args) throws Exception {
		System.out.printf("CovRA version 1.0.0 started on %s\n", new Date());
		// Parse the command line. CovRA can be driven entirely from the command line,
		// but any session that is not fully specified is set up in the session window.
		SessionConfig cli;
		try {
			cli = parseArgs(args);
		} catch (IllegalArgumentException e) {
			System.err.println(e.getMessage());
			printUsage();
			// Bad arguments exit with status 2. The return after exit lets the compiler treat cli
			// as definitely assigned.
			System.exit(2);
			return;
		}
		// A null result means help was requested, so usage is printed and the program ends
		// normally.
		if (cli == null) {
			// --help was given
			printUsage();
			return;
		}

		// Create all the necessary folders.
		new File(Constants.TMP_FOLDER).mkdirs();
		new File(Constants.LOGS_FOLDER).mkdirs();
		boolean dark = Settings.v().isDarkTheme();

		// macOS application name, screen menu bar and appearance.
		System.setProperty("apple.awt.application.name", "CovRA");
		System.setProperty("apple.laf.useScreenMenuBar", "true");
		System.setProperty("apple.awt.application.appearance",
				dark ? "NSAppearanceNameDarkAqua" : "NSAppearanceNameAqua");
		// Embed the menu bar in the window (FlatLaf).
		System.setProperty("flatlaf.menuBarEmbedded", "true");

		// The session parameters can be given completely from the command line.
		boolean complete = !cli.apkPath.isEmpty() && !cli.logPath.isEmpty() && !cli.platformsPath.isEmpty()
				&& !cli.logIdentifier.isEmpty();
		boolean anyGiven = !cli.apkPath.isEmpty() || !cli.logPath.isEmpty() || !cli.platformsPath.isEmpty()
				|| !cli.logIdentifier.isEmpty();

		SwingUtilities.invokeLater(() -> {
			AppTheme.install(dark);
			installDesktopIntegration();
			if (complete) {
				// Session complete: start CovRA directly.
				App.start(cli);
			} else {
				// Set up the session in the session window, taking whatever was given.
				new SessionLauncher(anyGiven ? fillDefaults(cli) : null, App::start).show();
			}
		});
	}

	/**
	 * Only the platforms folder gets a default. The same config object is changed and returned.
	 */
	private static SessionConfig fillDefaults(SessionConfig config) {
		if (config.platformsPath.isEmpty()) {
			config.platformsPath = ToolLocator.findPlatforms();
		}
		return config;
	}

	private static void installDesktopIntegration() {
		try {
			if (Taskbar.isTaskbarSupported() && Taskbar.getTaskbar().isSupported(Taskbar.Feature.ICON_IMAGE)) {
				List<Image> icons = AppTheme.appIcons();
				// Uses the last icon in the list. An empty list throws here, and the catch below
				// ignores it.
				Taskbar.getTaskbar().setIconImage(icons.get(icons.size() - 1));
			}
		} catch (Exception e) {
			// Ignore failures to set the taskbar icon.
		}
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.APP_ABOUT)) {
				Desktop.getDesktop().setAboutHandler(event -> App.showAbout(null));
			}
		} catch (Exception e) {
			// Ignore failures to install the about handler.
		}
	}

	private static SessionConfig parseArgs(String[] args) {
		SessionConfig config = new SessionConfig();
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			switch (arg) {
				// The next argument is always taken as the value, even an option: "-a -l" sets
				// apkPath to "-l".
				case "-a", "-apk", "--apk" -> config.apkPath = value(args, ++i, arg);
				case "-l", "-logs", "--logs" -> config.logPath = value(args, ++i, arg);
				case "-p", "-platforms", "--platforms" -> config.platformsPath = value(args, ++i, arg);
				case "-id", "-log-identifier", "--log-identifier" -> config.logIdentifier = value(args, ++i, arg);
				case "-n", "-non-libraries", "--non-libraries" -> config.includeLibraries = false;
				case "-j", "-jadx", "--jadx" -> {
					// The value is optional and is consumed only if it is "true" or "false" in any
					// case. Otherwise the next argument is parsed as an option.
					if (i + 1 < args.length && (args[i + 1].equalsIgnoreCase("true")
							|| args[i + 1].equalsIgnoreCase("false"))) {
						config.useJadx = Boolean.parseBoolean(args[++i]);
					} else {
						config.useJadx = true;
					}
				}
				case "--no-jadx" -> config.useJadx = false;
				case "--no-cache" -> config.useCache = false;
				case "-h", "-help", "--help" -> {
					// Returns at once, so any options after --help are never checked.
					return null;
				}
				default -> throw new IllegalArgumentException("Unknown option: " + arg);
			}
		}
		return config;
	}

	private static String value(String[] args, int i, String option) {
		if (i >= args.length) {
			throw new IllegalArgumentException("Missing value for " + option);
		}
		return args[i];
	}

	private static void printUsage() {
		System.out.println("""
				
				Usage: java -jar covra.jar [options]
				
				Without options, CovRA opens its session setup window.
				
				  -a,  --apk < file>              instrumented APK
				  -l,  --logs < file>             log file written by logcat
				  -p,  --platforms <dir>         Android SDK platforms folder
				  -id, --log-identifier <tag>    AndroLog log identifier
				  -n,  --non-libraries           exclude library code from the metrics
				  -j,  --jadx [true|false]       decompile with JADX (default: true)
				       --no-cache                re-run the static analysis
				  -h,  --help                    show this help
				
				When --apk, --logs, --platforms and --log-identifier are all given, the session starts directly.""");
	}
}
