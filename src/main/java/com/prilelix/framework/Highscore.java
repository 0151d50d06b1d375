/*
 * Keeps a ranked list of score and name entries for each level, with lower values ranking first. A
 * fresh or reset entry holds DEFAULT_SCORE (356,400,000) and the name "-". Callers pass 1-based
 * level numbers, which each public accessor turns into an array index. isHighscore tests a value
 * against the last entry, and storeScore inserts it in order. Entries can be converted to and from
 * a marker-delimited string or a Bundle.
 */
package com.prilelix.framework;

import android.os.Bundle;

public class Highscore {
    public static final long DEFAULT_SCORE = ((1000 * 60 * 60) * 99);

    private static final String SCORE_SEPARATOR = "\u00df\u00df\u00df\u00df\u00df";
    private static final String SCORE_SEPARATOR_STRING = "\u00df\u00df";
    private static final String NAME_SEPARATOR = "\u00fc\u00fc\u00fc\u00fc\u00fc";
    private static final String NAME_SEPARATOR_STRING = "\u00fc\u00fc";
    /**
     * fromString requires at least this many characters per entry. For example, 3 levels with 5
     * entries each need 180 characters, or the whole input is rejected.
     */
    private static final int SEPARATOR_LENGTH = 12;

    private int levels, numberOfScores;
    private Score score[][];

    /**Reset Highscores */
    public void reset() {
        for (int level = 0; level < levels; level++) {
            for (int hs = 0; hs < numberOfScores; hs++) {
                score[level][hs].reset();
            }
        }
    }

    public int getLevels(){
        return levels;
    }
    public int getNumberOfScores(){
        return numberOfScores;
    }

    public String getName(int level, int nos){
        level--;
        String name = "";
        // The level is 1-based and nos is 0-based. When either is out of range, the method returns
        // an empty string instead of throwing.
        if (level >= 0 && level < levels && nos >= 0 && nos < numberOfScores) {
            name = score[level][nos].getName();
        }
        return name;
    }
    public long getScore(int level, int nos){
        level--;
        long s = 0;
        // When either index is out of range, the method returns 0.
        if (level >= 0 && level < levels && nos >= 0 && nos < numberOfScores) {
            s = score[level][nos].getScore();
        }
        return s;
    }

    /**
     * Reads the format written by toString. For each entry it finds the score marker and parses
     * the digits up to the next name marker. It then finds the name marker and takes the text up
     * to the next score marker, or to the end of the input. The first missing marker or unparsable
     * number stops both loops.
     */
    public boolean fromString (String highscoreString) {
        boolean noErrors = true;
        int len = highscoreString.length();
        if (len < (levels * numberOfScores * SEPARATOR_LENGTH)) {
            noErrors = false;
        } else {
            for (int level = 0; level < levels && noErrors; level++) {
                for (int hs = 0; hs < numberOfScores && noErrors; hs++) {
                    // For level 0, entry 1 with score 500, the score part is SCORE_SEPARATOR + "0"
                    // + SCORE_SEPARATOR_STRING + "1" + SCORE_SEPARATOR_STRING + "500".
                    String searchStr = SCORE_SEPARATOR + String.valueOf(level) + SCORE_SEPARATOR_STRING + String.valueOf(hs) + SCORE_SEPARATOR_STRING;
                    int indexNo = highscoreString.indexOf(searchStr);
                    if (indexNo >= 0) {
                        indexNo += searchStr.length();
                        int end = highscoreString.indexOf(NAME_SEPARATOR, indexNo);
                        if (end < 0) {
                            end = highscoreString.length();
                        }
                        try {
                            long number = Long.parseLong(highscoreString.substring(indexNo, end));
                            score[level][hs].setScore(number);
                        } catch (Exception e) {
                            noErrors = false;
                        }
                    } else noErrors = false;

                    searchStr = NAME_SEPARATOR + String.valueOf(level) + NAME_SEPARATOR_STRING + String.valueOf(hs) + NAME_SEPARATOR_STRING;
                    indexNo = highscoreString.indexOf(searchStr);
                    if (indexNo >= 0) {
                        indexNo += searchStr.length();
                        int end = highscoreString.indexOf(SCORE_SEPARATOR, indexNo);
                        if (end < 0) {
                            end = highscoreString.length();
                        }
                        score[level][hs].setName(highscoreString.substring(indexNo, end));
                    } else noErrors = false;
                }
            }
        }
        if (!noErrors) {
            // On any failure, every entry is reset to its default, so a partly parsed string never
            // leaves mixed old and new data behind.
            reset();
        }
        return noErrors;
    }

    @Override
    public String toString(){
        String hString = "";
        for (int level = 0; level < levels; level++) {
            for (int hs = 0; hs < numberOfScores; hs++) {
                // Entries are written level by level, in rank order, with no closing marker. The
                // parser therefore treats the end of the string as the end of the last name.
                hString += SCORE_SEPARATOR + String.valueOf(level) + SCORE_SEPARATOR_STRING + String.valueOf(hs) + SCORE_SEPARATOR_STRING + String.valueOf(score[level][hs].getScore());
                hString += NAME_SEPARATOR + String.valueOf(level) + NAME_SEPARATOR_STRING + String.valueOf(hs) + NAME_SEPARATOR_STRING + score[level][hs].getName();
            }
        }
        return hString;
    }

    /** Retrieves the Saved Instance State */
    public void restoreState(Bundle savedInstanceState) {
        for (int level = 0; level < levels; level++) {
            for (int hs = 0; hs < numberOfScores; hs++) {
                // A missing key reads as 0 for the score and null for the name, using the Bundle
                // defaults.
                score[level][hs].setScore(savedInstanceState.getLong("Score" + String.valueOf(level) + String.valueOf(hs)));
                score[level][hs].setName(savedInstanceState.getString("Name" + String.valueOf(level) + String.valueOf(hs)));
            }
        }
    }

    /** * Sets up the Saved Instance State */
    public Bundle saveState() {
        Bundle savedState = new Bundle();

        for (int level = 0; level < levels; level++) {
            for (int hs = 0; hs < numberOfScores; hs++) {
                savedState.putLong("Score" + String.valueOf(level) + String.valueOf(hs), score[level][hs].getScore());
                savedState.putString("Name" + String.valueOf(level) + String.valueOf(hs), score[level][hs].getName());
            }
        }
        return savedState;
    }

    public Highscore(int numberOfLevels, int numberOfScores) {
        this.levels = numberOfLevels;
        this.numberOfScores = numberOfScores;
        this.score = new Score[numberOfLevels][numberOfScores];

        // Every slot gets its own default Score, so reset and the getters never meet a null entry.
        for (int i = 0; i < numberOfLevels; i++)
            for (int j = 0; j < numberOfScores; j++)
                this.score[i][j] = new Score();
    }

    /** Checks if a score is a highscore
     * @param level Levelnumber
     * @param score Score to check
     * @return TRUE if it's a highscore, FALSE otherwise
     */
    public boolean isHighscore(int level, long score) {
        boolean isHigh = true;
        // The list is ascending, so only the last entry needs checking. If the last entry is 1000,
        // then 900 and 1000 qualify and 1100 does not. An out-of-range level never qualifies.
        level--; //Because Levels start with 0
        if (level < 0 || level >= levels) {
            isHigh = false;
        } else {  //Die Bestenliste ist nach Punkten geordnet
            if (score > this.score[level][numberOfScores - 1].getScore()) { //Wenn es größer ist als der letzte Eintrag
                isHigh = false;
            }
        }
        return isHigh;
    }

    /** Stores a score to the array, if it's a highscore. Calling isHighscore(int, long) is suggested first!
     * @param level Levelnumber
     * @param score Score to store
     */
    public void storeScore(int level, long score, String name) {
        level--; //Because Levels start with 0
        if (level >= 0 && level < levels) { //Die Bestenliste ist nach Punkten geordnet
            for (int hs = 0; hs < numberOfScores; hs++) {
                // Inserts before the first entry that is greater than or equal to the new score.
                // For [100, 200, 300], storing 150 stops at index 1, and the result is [100, 150,
                // 200], with the old last entry dropped. A score above every entry is not stored,
                // and a tie lands ahead of the existing equal score.
                if (score <= this.score[level][hs].getScore()) { //Wenn es kleiner ist als dieser Eintrag
                    for (int eintrag = numberOfScores - 1; eintrag > hs; eintrag--) {
                        // Only references are shifted down, so the entry that was last is
                        // discarded, not copied.
                        this.score[level][eintrag] = this.score[level][eintrag - 1];
                    }
                    this.score[level][hs] = new Score(score, name);
                    break;
                }
            }
        }
    }

    /**
     * One ranked slot. reset restores DEFAULT_SCORE and the placeholder name "-".
     */
    public class Score {
        private long score;
        private String name;

        public void reset() {
            this.score = DEFAULT_SCORE;
            this.name  = "-";
        }

        public Score() {
            reset();
        }

        public Score(long score, String name) {
            this.score = score;
            this.name  = name;
        }

        public long getScore() {
            return score;
        }
        public String getName() {
            return name;
        }

        public void setScore(long score) {
            this.score = score;
        }
        public void setName(String name) {
            this.name  = name;
        }
    }
}
