/*
 * Turns schedule text into a tree of ScheduleNode objects. The constructor registers every keyword
 * and symbol with the inherited scanner, and parseExpression hands control to parseSchedules. The
 * input is either AUTOMATIC or ONDEMAND on its own, or comma-separated groups of consecutive
 * elements, where each element starts with EVERY, ON, BETWEEN or STARTING. The date and time
 * patterns given to the constructor are held for the parser's lifetime. They are used for every
 * quoted date or time once its surrounding quote characters are stripped.
 */
package welredex.message.rules;

import welredex.message.MessageResources;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

public class ScheduleParser extends Parser implements ScheduleTokenTypes, MessageResources.Keys {

	private Scanner.Token tokenAUTOMATIC;
	private Scanner.Token tokenONDEMAND;
	private SimpleDateFormat dateFormat;
	private SimpleDateFormat timeFormat;

	/**
	 * The two pattern strings are SimpleDateFormat patterns used by parseDate and parseTime, and
	 * they are echoed back through toPattern in error messages.
	 */
	public ScheduleParser(String dateFormat, String timeFormat) {
		this.dateFormat = new SimpleDateFormat(dateFormat);
		this.timeFormat = new SimpleDateFormat(timeFormat);

		scanner.addReserved(COMMA, ",");
		scanner.addReserved(LBRAC, "(");
		scanner.addReserved(RBRAC, ")");
		scanner.addReserved(STAR, "*");
		// The three-argument form also passes alternative spellings alongside the token id, such
		// as AUTO or INFINITE for AUTOMATIC.
		tokenAUTOMATIC = scanner.addReserved(AUTOMATIC, "AUTOMATIC", new String[] { "AUTOMATIC", "AUTO", "ALWAYS", "INFINITE" });
		tokenONDEMAND = scanner.addReserved(ONDEMAND, "ONDEMAND", new String[] { "ONDEMAND", "NEVER" });
		scanner.addReserved(EVERY, "EVERY");
		scanner.addReserved(ON, "ON");
		scanner.addReserved(BETWEEN, "BETWEEN");
		scanner.addReserved(AND, "AND");
		scanner.addReserved(STARTING, "STARTING", new String[] { "STARTING", "START" });
		scanner.addReserved(DATE, "DATE");
		scanner.addReserved(TIME, "TIME");
		scanner.addReserved(HOURS, "HOURS", new String[] { "HOURS", "HRS", "H" });
		scanner.addReserved(MINUTES, "MINUTES", new String[] { "MINUTES", "MINS", "M" });
		scanner.addReserved(SECONDS, "SECONDS", new String[] { "SECONDS", "SECS", "S" });
		scanner.addReserved(EVERYDAY, "EVERYDAY");
	}

	public ScheduleNode parseSchedule(String text) throws ParserException {
		return (ScheduleNode) parse(text);
	}

	public Node parse(String text) throws ParserException {
		return defaultParse(text);
	}

	public Node parseExpression() throws ParserException {
		return parseSchedules();
	}

	/**
	 * ScheduleScanner rejects every non-reserved word, so the only text that tokenizes is
	 * registered keywords, symbols, integers and quoted strings.
	 */
	protected Scanner createScanner() {
		return new ScheduleScanner();
	}

	/**
	 * @return AUTOMATIC | ONDEMAND | Elements {, Elements}
	 */
	private ScheduleNode.Schedule parseSchedules() throws ParserException {
		// The token is only peeked. AUTOMATIC and ONDEMAND are consumed and returned as the whole
		// schedule, and any other token is left for parseScheduleElement.
		Scanner.Token token = peekToken();
		switch (token.id) {
			case AUTOMATIC :
				nextToken();
				return new ScheduleNode.Always();
			case ONDEMAND :
				nextToken();
				return new ScheduleNode.Never();
			default :
				ScheduleNode.ScheduleElements left;
				ScheduleNode.ScheduleElements leftAnds;
				leftAnds = null;
				// Elements are read until parseScheduleElement returns null, which happens at a
				// comma, at end of input or at any token that starts no element; that token is
				// left unconsumed.
				ScheduleNode.SingleSchedule singleSchedule = parseScheduleElement();
				if (singleSchedule != null) {
					leftAnds = new ScheduleNode.ScheduleElements();
					leftAnds.add(singleSchedule);
					while ((singleSchedule = parseScheduleElement()) != null)
						leftAnds.add(singleSchedule);
				}
				// Input that starts with no element, such as a leading comma, yields null instead
				// of an exception.
				if (leftAnds == null)
					return null;
				left = leftAnds;
				ScheduleNode.Schedules curOrs = null;
				// Example: "EVERY 2 HOURS ON 1, EVERY 30 MINUTES" gives a first group [EveryHours,
				// OnDaysOfMonth], then after the comma a second group [EveryMinutes], both held in
				// one Schedules.
				while (peekToken().id == COMMA) {
					nextToken();
					// Schedules is created only at the first comma, so input with no comma returns
					// its single ScheduleElements unwrapped.
					if (curOrs == null) {
						curOrs = new ScheduleNode.Schedules();
						curOrs.add(left);
					}

					// Parse the elements after the comma
					singleSchedule = null;
					leftAnds = null;
					singleSchedule = parseScheduleElement();
					if (singleSchedule != null) {
						leftAnds = new ScheduleNode.ScheduleElements();
						leftAnds.add(singleSchedule);
						while ((singleSchedule = parseScheduleElement()) != null)
							leftAnds.add(singleSchedule);
					}
					// A trailing comma, or a comma followed by a non-element, makes the whole
					// result null, dropping the groups already parsed.
					if (leftAnds == null)
						return null;
					left = leftAnds;
					curOrs.add(left);
				}
				if (curOrs == null)
					return left;
				else
					return curOrs;
		}
	}

	private ScheduleNode.SingleSchedule parseSingleSchedule() throws ParserException {
		ScheduleNode.SingleSchedule singleSchedule = parseScheduleElement();
		if (singleSchedule == null)
			return null;
		ScheduleNode.ScheduleElements scheduleElements = new ScheduleNode.ScheduleElements();
		scheduleElements.add(singleSchedule);
		while ((singleSchedule = parseScheduleElement()) != null)
			scheduleElements.add(singleSchedule);
		return scheduleElements;
	}

	private ScheduleNode.SingleSchedule parseScheduleElement() throws ParserException {
		int interval;
		Scanner.Token token;
		switch (peekToken().id) {
			case EVERY :
				nextToken();
				// The integer must come right after EVERY and the unit right after the integer.
				// "EVERY 15 M" gives EveryMinutes with interval 15, and no range is checked here.
				interval = matchInteger();
				token = nextToken();
				switch (token.id) {
					case HOURS :
						ScheduleNode.EveryHours everyHours = new ScheduleNode.EveryHours();
						everyHours.interval = interval;
						return everyHours;
					case MINUTES :
						ScheduleNode.EveryMinutes everyMinutes = new ScheduleNode.EveryMinutes();
						everyMinutes.interval = interval;
						return everyMinutes;
					case SECONDS :
						ScheduleNode.EverySeconds everySeconds = new ScheduleNode.EverySeconds();
						everySeconds.interval = interval;
						return everySeconds;
					default :
						unexpected(token);
						return null;
				}
			case ON :
				nextToken();
				// The token after ON picks the form: a bare integer, a quoted day name, EVERYDAY,
				// or a bracketed list.
				token = nextToken();
				switch (token.id) {
					case INTEGER :
						ScheduleNode.On onDate = new ScheduleNode.OnDaysOfMonth();
						onDate.dateValues = new int[] { Integer.parseInt(token.value) };
						return onDate;
					case STRING :
						ScheduleNode.On oneDayofWeek = new ScheduleNode.OnDaysOfWeek();
						// The quoted token's value includes its quote characters, so the first and
						// last characters are cut off before the name is mapped to a Calendar
						// weekday.
						oneDayofWeek.dateValues = new int[] { parseDayOfWeek(token.value.substring(1, token.value.length() - 1)) };
						return oneDayofWeek;
					case EVERYDAY :
						ScheduleNode.On everyDayofWeek = new ScheduleNode.OnDaysOfWeek();
						// EVERYDAY yields all seven Calendar weekday constants, starting with
						// Monday.
						everyDayofWeek.dateValues = new int[] { Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY,
								Calendar.SUNDAY };
						return everyDayofWeek;
					case LBRAC :
						// The first list item is only peeked, so the list helper reads it itself.
						// Its type fixes the list kind: "(1, 15)" gives days of month, while a
						// quoted name gives days of week.
						Scanner.Token lookAheadToken = peekToken();
						if (lookAheadToken.id == INTEGER) {
							ScheduleNode.On onDates = new ScheduleNode.OnDaysOfMonth();
							onDates.dateValues = parseDaysOfMonth();
							return onDates;
						} else if (lookAheadToken.id == STRING) {
							ScheduleNode.On onDays = new ScheduleNode.OnDaysOfWeek();
							onDays.dateValues = parseDaysOfWeek();
							return onDays;
						}
						unexpected(lookAheadToken);
						return null;
					default :
						unexpected(token);
						return null;
				}
			case BETWEEN :
				ScheduleNode.Between between = new ScheduleNode.Between();
				nextToken();
				token = nextToken();
				// The length of at least three requires the two quote characters plus one
				// character of content.
				if (token.id != STRING || token.value.length() < 3) {
					unexpected(token);
				}
				String startValue = token.value.substring(1, token.value.length() - 1);
				between.startTime = parseTime(startValue);
				// Both times must be quoted and joined by AND, as in BETWEEN 'start' AND 'end'.
				matchToken(AND);
				token = nextToken();
				if (token.id != STRING || token.value.length() < 3) {
					unexpected(token);
				}
				String endValue = token.value.substring(1, token.value.length() - 1);
				between.endTime = parseTime(endValue);
				return between;
			case STARTING :
				nextToken();
				token = nextToken();
				switch (token.id) {
					// STARTING DATE reads its quoted value with dateFormat, and STARTING TIME
					// reads its value with timeFormat.
					case DATE :
						ScheduleNode.StartingDate startingDate = new ScheduleNode.StartingDate();
						token = nextToken();
						if (token.id != STRING || token.value.length() < 3) {
							unexpected(token);
						}
						String dateValue = token.value.substring(1, token.value.length() - 1);
						startingDate.date = parseDate(dateValue);
						return startingDate;
					case TIME :
						ScheduleNode.StartingTime startingTime = new ScheduleNode.StartingTime();
						token = nextToken();
						if (token.id != STRING || token.value.length() < 3) {
							unexpected(token);
						}
						String timeValue = token.value.substring(1, token.value.length() - 1);
						startingTime.time = parseTime(timeValue);
						return startingTime;
					default :
						unexpected(token);
						return null;
				}
			default :
				return null;
		}
	}

	private Date parseTime(String value) throws ParserException {
		ParsePosition pp = new ParsePosition(0);
		// parse(String, ParsePosition) returns null on failure and leaves the index after the last
		// character used. With pattern HH:mm, "10:30pm" stops at 5 of 7 and is rejected as
		// trailing text.
		Date time = timeFormat.parse(value, pp);
		if (time == null || pp.getIndex() < value.length()) {
			// The message receives the bad value, the full input text and the expected pattern.
			throw new ParserException(BAD_TIME.toString(value, scanner.getInput(), timeFormat.toPattern()));
		}		
		return time;
	}

	private Date parseDate(String value) throws ParserException {
		ParsePosition pp = new ParsePosition(0);
		// This applies the same whole-string check as parseTime, using the date pattern.
		Date date = dateFormat.parse(value, pp);
		if (date == null || pp.getIndex() < value.length()) {
			throw new ParserException(BAD_DATE.toString(value, scanner.getInput(), dateFormat.toPattern()));
		}		
		return date;
	}
			
	/**
	 * Called after "(" has been consumed, this alternates item and separator until ")". "(1, 15)"
	 * gives {1, 15}, and "()" fails because the first token is not an integer.
	 */
	private int[] parseDaysOfMonth() throws ParserException {
		int[] dates;
		Vector datesVector = new Vector();
		while (true) {
			Scanner.Token date = nextToken();
			if (date.id == INTEGER) {
				datesVector.add(date.value);
			} else {
				unexpected(date);
			}
			Scanner.Token cont = nextToken();
			if (cont.id == RBRAC) {
				break;
			} else if (cont.id != COMMA) {
				unexpected(cont);
			}
		}	
		// Convert Vector to array of ints
		dates = new int[datesVector.size()];
		for (int i = 0; i < dates.length; i++){
			// Items are kept as token strings during the loop and converted to int only after the
			// closing bracket is reached.
			dates[i] = Integer.parseInt((String)datesVector.get(i));
		}		
		return dates;	
	}
	
	private int[] parseDaysOfWeek() throws ParserException {
		int[] days;
		Vector datesVector = new Vector();
		while (true) {
			Scanner.Token date = nextToken();
			// Each item must be a quoted string with content; its quotes are stripped here and it
			// is mapped to a weekday after the loop.
			if (date.id == STRING && date.value.length() >= 3) {
				datesVector.add(date.value.substring(1, date.value.length() - 1));
			} else {
				unexpected(date);
			}
			Scanner.Token cont = nextToken();
			if (cont.id == RBRAC) {
				break;
			} else if (cont.id != COMMA) {
				unexpected(cont);
			}
		}	
		// Convert Strings from Vector to array of ints
		days = new int[datesVector.size()];
		for (int i = 0; i < days.length; i++){
			days[i] = parseDayOfWeek((String)datesVector.get(i));
		}	
		return days;	
	}

	private int parseDayOfWeek(String value) throws ParserException {
		// Pattern "E" parses a day name in the default locale. Setting the result on a calendar
		// and reading DAY_OF_WEEK turns it into a Calendar constant such as Calendar.MONDAY.
		Date day = new SimpleDateFormat("E").parse(value, new ParsePosition(0));
		if (day == null)
			scanner.unexpected(value);
		Calendar cal = new GregorianCalendar();
		cal.setTime(day);
		return cal.get(Calendar.DAY_OF_WEEK);
	}

	static class ScheduleScanner extends Scanner {
		public Token nextToken() throws ParserException {
			return defaultNextToken();
		}
		
		/**
		 * Any word not registered as reserved ends up here and is reported as unexpected.
		 */
		protected Token createIdentifier(String value) throws ParserException {
			unexpected(value);
			return null;
		}
	}	
}

interface ScheduleTokenTypes extends Scanner.TokenTypes {
	public static final int COMMA = 4;
	public static final int LBRAC = 5;
	public static final int RBRAC = 6;
	public static final int STAR = 7;
	public static final int AUTOMATIC = 8;
	public static final int ONDEMAND = 9;
	public static final int EVERY = 10;
	public static final int ON = 11;
	public static final int BETWEEN = 12;
	public static final int AND = 13;
	public static final int STARTING = 14;
	public static final int DATE = 15;
	public static final int TIME = 16;
	public static final int HOURS = 17;
	public static final int MINUTES = 18;
	public static final int SECONDS = 19;
	public static final int EVERYDAY = 20;
	/**
	 * STRING is an alias for the scanner's QUOTED id, so quoted literals are matched under the
	 * STRING name throughout the parser.
	 */
	public static final int STRING = QUOTED;
}
