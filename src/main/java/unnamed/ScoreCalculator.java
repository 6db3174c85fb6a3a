/*
 * Turns a round's correct-answer count and difficulty into a base score, a bonus from a band table
 * and a rank, all held in static fields. Constructing an instance does the work: it records
 * questionCount and fills baseScore, roundScore and rank, and results are read from those static
 * fields. reset clears them. clamp bounds a value to 0–9999 on its own.
 */
package unnamed;

public final class ScoreCalculator {
    public static int questionCount = 0;
    public static int correctTotal = 0;
    /**
     * Starts at 3000, and no method here writes it.
     */
    public static int money = 3000;
    public static int baseScore = 0;
    public static int roundScore = 0;
    /**
     * Has no initializer, so it is 0 until the constructor runs. 0 also results when a count falls
     * outside every band.
     */
    public static int rank;

    /**
     * Score and rank read the same difficulty's table; competition passes its difficulty + 1.
     */
    public ScoreCalculator(int questionCount, int correctCount, int difficulty) {
        // Example: new ScoreCalculator(10, 7, 2) gives baseScore 350, roundScore 1000 and rank 2.
        // correctTotal is not touched.
        ScoreCalculator.questionCount = questionCount;
        baseScore = computeBaseScore(correctCount);
        roundScore = computeRoundScore(correctCount, difficulty);
        rank = lookupRank(correctCount, difficulty);
    }

    /**
     * Clears results but leaves questionCount and money as they were.
     */
    public static void reset() {
        correctTotal = 0;
        baseScore = 0;
        roundScore = 0;
        rank = 0;
    }

    /**
     * Writes the field as well as returning it, so baseScore already holds correctCount × 50
     * before the constructor assigns it; 12 correct gives 600.
     */
    private static int computeBaseScore(int correctCount) {
        baseScore = correctCount * 50;
        return baseScore;
    }

    /**
     * For example, 12000 becomes 9999 and -5 becomes 0.
     */
    public static int clamp(int value) {
        int clamped = value;
        if (clamped > 9999) {
            clamped = 9999;
        }
        if (clamped < 0) {
            clamped = 0;
        }
        return clamped;
    }

    private static int computeRoundScore(int correctCount, int difficulty) {
        roundScore = lookupScore(correctCount, difficulty);
        return roundScore;
    }

    /**
     * Arrow cases do not fall through. When no band matches, or the difficulty is outside 0–3,
     * control reaches return 0. Difficulty 0 uses bands 1–13, 14–22, 23–31 and 32–40; difficulties
     * 1–3 use 4–6, 7–8 and 9–10, so 3 or fewer correct earns nothing. For example, difficulty 0
     * with 25 correct returns 1000.
     */
    private static int lookupScore(int correctCount, int difficulty) {
        switch (difficulty) {
            case 0 -> {
                if (correctCount > 0 && correctCount <= 13) {
                    return 300;
                } else if (correctCount > 13 && correctCount <= 22) {
                    return 500;
                } else if (correctCount > 22 && correctCount <= 31) {
                    return 1000;
                } else if (correctCount > 31 && correctCount <= 40) {
                    return 2000;
                }
            }
            case 1 -> {
                if (correctCount > 3 && correctCount <= 6) {
                    return 300;
                } else if (correctCount > 6 && correctCount <= 8) {
                    return 500;
                } else if (correctCount > 8 && correctCount <= 10) {
                    return 1000;
                }
            }
            case 2 -> {
                if (correctCount > 3 && correctCount <= 6) {
                    return 500;
                } else if (correctCount > 6 && correctCount <= 8) {
                    return 1000;
                } else if (correctCount > 8 && correctCount <= 10) {
                    return 2000;
                }
            }
            case 3 -> {
                if (correctCount > 3 && correctCount <= 6) {
                    return 700;
                } else if (correctCount > 6 && correctCount <= 8) {
                    return 1500;
                } else if (correctCount > 8 && correctCount <= 10) {
                    return 2500;
                }
            }
        }

        return 0;
    }

    /**
     * Uses the same bands, giving ranks 0–3. Difficulty 0 also accepts 0 correct (>= 0), which
     * maps to rank 0.
     */
    private static int lookupRank(int correctCount, int difficulty) {
        switch (difficulty) {
            case 0 -> {
                if (correctCount >= 0 && correctCount <= 13) {
                    return 0;
                } else if (correctCount > 13 && correctCount <= 22) {
                    return 1;
                } else if (correctCount > 22 && correctCount <= 31) {
                    return 2;
                } else if (correctCount > 31 && correctCount <= 40) {
                    return 3;
                }
            }
            case 1 -> {
                if (correctCount > 3 && correctCount <= 6) {
                    return 1;
                } else if (correctCount > 6 && correctCount <= 8) {
                    return 2;
                } else if (correctCount > 8 && correctCount <= 10) {
                    return 3;
                }
            }
            case 2 -> {
                if (correctCount > 3 && correctCount <= 6) {
                    return 1;
                } else if (correctCount > 6 && correctCount <= 8) {
                    return 2;
                } else if (correctCount > 8 && correctCount <= 10) {
                    return 3;
                }
            }
            case 3 -> {
                if (correctCount > 3 && correctCount <= 6) {
                    return 1;
                } else if (correctCount > 6 && correctCount <= 8) {
                    return 2;
                } else if (correctCount > 8 && correctCount <= 10) {
                    return 3;
                }
            }
        }

        return 0;
    }
}
