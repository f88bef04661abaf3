/*
 * Holds a fixed table of key strings and an optional CipherParams in protected fields, so
 * subclasses read them directly. This class has no lookup of its own: it neither picks a page nor
 * checks an index. An index outside 0 to 98 fails with ArrayIndexOutOfBoundsException at the point
 * of access.
 */
package com.mivanor.wisepad.sdk.manager.cache;

import com.mivanor.wisepad.sdk.manager.params.CipherParams;

/**
 * The key pages of the payload ciphers: 99 keys of 24 characters, picked by index (0 to 98). These
 * keys are the SDK's own; a gateway that reads its payloads must use the same table.
 */
public class PageSource
{
	/**
	 * Stays null until setParams is called, so code reading it must handle the null case.
	 */
	protected CipherParams params = null;

	/**
	 * A page's index is its position in this array. Reordering, inserting or removing an entry
	 * changes which key every later index resolves to.
	 */
	protected String[] pages = {
		"Pr61h2iqJs0gHy2bJ7btibzP", "WlWuIiYib8gw91qzl9wVIc4T", "bOIQTjD7h8YT1f0JeguOxJ30",
		"KrqTMvadgHyXr4ntrtHdLgUK", "u3ACsn8d3FGxT0MJk5mq0zLe", "eRMXOT7g8ZhuudaHhE3UdNpk",
		"czB4vgBGvwncwePR2nybQBmG", "cUWLV36U6Bgk3lw5oyAXoil9", "5j0yTv5Tb6MTWuywmuoSOFqu",
		"oMWqGl61Y6VdgU6o1DPH8z83", "J2PxjI2hmrGpxXrIgZki3oUW", "T1Uq92Rj4yIx0OLOsmSjcIcm",
		"hD41lLaYv2pf9sMG5eHBVOQR", "Ak8H7ZtmZIUi7UxvsUMNOsTI", "mSKtpaXm3iXEXlr475BjgHbI",
		"Rbsef2wKNN8mTsuAKCPc8MmU", "bpCi6p262Swp5YxWsIVruNm6", "nvJcegyGGtAOVFSUhy9KkAjY",
		"zUB4KVSWxBN1MeDTdIviqGFe", "Cq9KZ6r6IFalth1LZcA6EtVw", "HK9oaU5LxF52wxtrraF8Q5rN",
		"EYEKWxdlwzFNiEQ5OhfUV1QW", "7vMGLnqqIBpltuHiVUcAfnj7", "4MTDnTW7f4cqVNCA7BIwTL7N",
		"9XUb9GKDJ7oGwmyh1DAiGrZu", "jJ65YC4UpgX68bgJFITyJpxD", "FnnFJ8r34vtJEQbeTFttuBSW",
		"B8oHsmp06McKulq7KnKHA4eY", "4KaUvpinR3bAo1r9enmdcLkk", "fB6mHuvDtwrEkhEK01UzB3t3",
		"vvuPGz5kIEEl0NziPT2yIEu0", "0sX6jdWLfJMJx7fKJO96MLLk", "JURtKhUp3U814UGwFq4PzG7U",
		"zUTHd4R9FjDV4aRDWkQC9OmW", "T0FStChHbqmx7FOyosZVbx34", "WwJFjz4v2jil2AFOPO2vXtVT",
		"FOpbJpPcO2M2m3AuTPfZWUlv", "JSez77qYYeDWDJ47OPttYKWz", "wLivm1krqjT7YxmAyyffjZEA",
		"sFmi8JY3iiUzgHcU9C07Ko8E", "lyAF1kH6RP0e8VaT5CG55Ijr", "luv3R9AR6V2gSGOyATEMPilB",
		"X21nuIZ4SMntvzyoLKQdvjad", "CEF330EOz8Aq2VgxeekTlsQH", "sqC06TdRHEZwuv4iHqE2SMGp",
		"3mtdaCc9O4YPrXdtP7ztLd6z", "3dBUk4snQljsGfgxaWeOlspy", "Y4J5B8hjlGjOCEqsdseLUm0N",
		"TkzaOdtUKyxLxD0ifSl8n8nz", "xtbHnWMfVGOx4dlRB51NGRhy", "POQkpgXzTDgsHaa2M5rR6zBZ",
		"fLRayZOc5SmvhFsT94h3CMim", "HAfe7geUfvrkXPopBOuOL7aI", "NE0uREoYTQ6G1FNEHd9iFv52",
		"H5QoOjQPIWWtJaXXrDrgigHu", "oZJoDYM57gu5XEA7cvnl5u27", "ANIOIGrC9KtfRCbEJFFCsPD5",
		"6IH4sL0pzJOqhIMdSu0rGL33", "MJxZbe1hrZ9TYYLRIAaXPLsC", "C0UuJDuJuf85BRFsQpBtGhSh",
		"lL0aQBGACAoTVxNoTJmOaw4W", "XoQwO5OmDQbOaLYqtC4L61FU", "4ucCqamC7R3pUFQD4WcYGzit",
		"l2j3MX8HLRvRbrYItfi8aveU", "cpluLWOvV0gTSDy9e46jM4Kr", "NfwEk5ocsjeiraLlyEvtDqWz",
		"2xHZzwbPOmlrkOt5WidspMDb", "s5dHiOOf1gCF6fl9KrpqeRBn", "ybzgy483vjlqDPXbadHilwke",
		"QJdcjTKR0Rc0kW7K1AXAOHEg", "Ax7hpCtgD86zi8UcT5Awy64C", "0cBMf2wMOflstAiHfLRwTZby",
		"27KP0ODvteqEOYbMV70O2U14", "cFzGyswf5ucNDDu4FWJKkzoz", "xzyksUe4vUQPnUDE6uye9wuD",
		"XKNqEdbaVmLKRWYRTfmBcz29", "NLkb1kPJDs6kvQjincEkIydo", "cNCFcNqzWEMryTa3iti3Ks02",
		"kI1zjAR3r2V7Q5gAl6d8o86v", "NIshrjHtAeZ34CcdOcVqU9fX", "QuyTs9rCaIqvOgbdwgRQa5SI",
		"u0wZZEe0YYjkys84lbmOOHEU", "A4FDtuE1IE37sktR6NJbt3av", "bP9FONnbngKRiXAnDIRWjw8v",
		"5PUMVJRAfC1OFC4VJdNV38j1", "2yP4EEJtwo7RgQYn1QaxAOs9", "48haviIDaI83yoTvsQKPkVxh",
		"ZsmBivvCQDygwjqzgrJgvdYU", "68Xt1MO3ftP0QLQoxYoWBp7f", "P243A0vdFUvt4gSTAXpuEazv",
		"u2ZtXpKWNac17WlKe8csa6mI", "LfttK0dNIKUlE2Dxx9UaOZgZ", "XxO5WO9M3aRPUrS7VjLJvXqA",
		"4XW2UgnIHo0pTvZjtTb6PNHk", "7wsQaCpxByGkvC7jO8Oq5nm7", "9dj0D6yyQPs0pNK5dIpa6MWT",
		"W8iTDgvvE52puBaKkhplwoWd", "eG1uIPlXS5bWs8lOHDD392Zy", "bfv6emioAu80eC24mXgwivEy"
	};

	/**
	 * Stores the reference as given, with no copy, and replaces any earlier params. Passing null
	 * clears the field again.
	 */
	public void setParams(CipherParams d)
	{
		params = d;
	}
}
