/**
 * Holds the game's static tables: parallel arrays, jagged per-stage groups and speeds worked out
 * once when the class loads. Static initializers run top to bottom, so any field that reads
 * another must be declared after it. rgbPacked reads rgbBase, brickSprites reads the bricks
 * tables, and the speeds come after the MathUtil.scale() call. Only the array references are
 * final, so any caller can change entries for the rest of the run. Tables such as brickSprites
 * share the same inner arrays rather than copies.
 */
public final class LevelData {
    private static int[][] groupMasks = {
        { 196714, 196714, 196714, 196714 },
        { 196713, 196713, 196713, 196713 },
        { 196714, 196714, 196714, 196714 }
    };
    /**
     * Four two-element rows; rows 0 and 1 hold the same values but are separate arrays, so
     * changing one leaves the other as it is.
     */
    public static final int[][] heavyLightRatios = {
        { 1, 2 }, { 1, 2 }, { 1, 1 }, { 2, 1 }
    };
    /**
     * tileIds, shifts, indexes and widths are nine-entry arrays of equal length. Each tileIds
     * value equals the indexes value at the same position plus 10: position 7 gives 8 + 10 = 18.
     * Both arrays therefore skip the same gap, with no 7 in indexes and no 17 in tileIds.
     */
    public static final int[] tileIds = { 10, 11, 12, 13, 14, 15, 16, 18, 19 };
    public static final int[] shifts = { 15, 0, 7, 12, 15, 12, 5, 15, 15 };
    public static final int[] indexes = { 0, 1, 2, 3, 4, 5, 6, 8, 9 };
    public static final int[] widths = { 12, 12, 0, 14, 18, 0, 0, 7, 18 };
    /**
     * Fifty-five strictly ascending values. The second element of every bonusLevels row that starts with
     * 1 or 2 is one of these values. stageMaps continues the sequence above the last value, 1245556.
     */
    public static final int[] levelMaps = {
        1245207, 1245213, 1245219, 1245225, 1245232, 1245238, 1245249, 1245256,
        1245263, 1245272, 1245283, 1245292, 1245300, 1245308, 1245315, 1245323,
        1245333, 1245340, 1245344, 1245350, 1245355, 1245361, 1245367, 1245375,
        1245382, 1245388, 1245390, 1245393, 1245397, 1245405, 1245418, 1245423,
        1245432, 1245441, 1245446, 1245453, 1245458, 1245462, 1245466, 1245469,
        1245472, 1245479, 1245487, 1245494, 1245502, 1245511, 1245518, 1245525,
        1245529, 1245533, 1245536, 1245539, 1245545, 1245550, 1245556
    };
    /**
     * stageMaps and thresholds each have five entries, the same count as the stages in brickSprites
     * and the entries in scores. stageMaps rise by 2 from 1245559, while thresholds fall by 10 from
     * 40 to 0.
     */
    public static final int[] stageMaps = { 1245559, 1245561, 1245563, 1245565, 1245567 };
    public static final int[] thresholds = { 40, 30, 20, 10, 0 };
    /**
     * Sixty rows of varying length, keyed by their first element. Rows starting with 1 hold a
     * levelMaps value followed by an ascending run of small integers. Rows starting with 2 hold only
     * a levelMaps value and have length 2, so element 2 exists only in rows starting with 1. The
     * last row is {3, 10}, whose second element is not a levelMaps value.
     */
    public static final int[][] bonusLevels = {
        { 1, 1245213, 0, 2, 3, 4 },
        { 1, 1245207, 0, 1, 4 },
        { 1, 1245225, 0, 1, 2, 3 },
        { 1, 1245232, 0, 1, 2 },
        { 1, 1245375, 0, 1, 3, 4 },
        { 1, 1245238, 0, 2, 3, 4, 5, 7, 8 },
        { 1, 1245423, 0, 2, 3, 6 },
        { 1, 1245397, 0, 3, 4, 5 },
        { 1, 1245333, 1, 4, 5 },
        { 2, 1245453 },
        { 1, 1245219, 0, 2, 3 },
        { 1, 1245232, 0, 1, 2, 3, 4 },
        { 1, 1245207, 0, 2, 3, 4 },
        { 1, 1245213, 0, 1, 2, 3, 4 },
        { 1, 1245333, 0, 2, 5 },
        { 1, 1245382, 0, 1, 2 },
        { 1, 1245397, 0, 4, 5, 6 },
        { 1, 1245225, 0, 1, 2, 3, 4, 5 },
        { 1, 1245323, 0, 2, 3, 4, 5, 6 },
        { 2, 1245446 },
        { 1, 1245238, 0, 2, 3, 4, 5, 6, 7, 8, 9 },
        { 1, 1245333, 0, 2, 3 },
        { 1, 1245397, 1, 2, 4, 5, 6 },
        { 1, 1245207, 0, 1, 2, 3, 4 },
        { 1, 1245382, 0, 1, 3, 4 },
        { 1, 1245219, 0, 1, 2, 3 },
        { 1, 1245423, 0, 2, 3, 6, 7 },
        { 1, 1245375, 0, 1, 2, 3, 4, 5 },
        { 1, 1245272, 0, 1, 4, 5, 6, 7, 8 },
        { 2, 1245367 },
        { 1, 1245479, 0, 3, 4, 5, 6 },
        { 1, 1245487, 0, 1, 3, 4 },
        { 1, 1245333, 1, 2, 3, 4 },
        { 1, 1245283, 0, 1, 3, 5, 7 },
        { 1, 1245219, 0, 1, 2, 3, 4 },
        { 1, 1245382, 0, 1, 2, 3, 4 },
        { 1, 1245397, 1, 2, 3, 4, 5, 6 },
        { 1, 1245405, 1, 4, 7, 8, 9 },
        { 1, 1245423, 0, 2, 3, 4, 5, 7 },
        { 2, 1245472 },
        { 1, 1245405, 0, 2, 3, 5, 6, 8, 10, 11 },
        { 1, 1245272, 0, 2, 4, 6, 7, 9 },
        { 1, 1245479, 0, 1, 2, 3, 4, 5, 6 },
        { 1, 1245494, 0, 2, 3, 5 },
        { 1, 1245511, 0, 2, 3 },
        { 1, 1245238, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 },
        { 1, 1245518, 0, 1, 3, 4 },
        { 1, 1245323, 1, 2, 4, 5, 7, 8 },
        { 1, 1245502, 0, 1, 2, 3, 4, 5, 6, 7 },
        { 2, 1245361 },
        { 1, 1245494, 0, 1, 2, 4, 6 },
        { 1, 1245511, 0, 1, 2, 3, 4, 5 },
        { 1, 1245323, 0, 2, 3, 4, 5, 6, 7, 8 },
        { 1, 1245272, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 },
        { 1, 1245283, 0, 1, 2, 3, 4, 5, 6, 7 },
        { 1, 1245487, 0, 1, 2, 3, 4, 5 },
        { 1, 1245518, 0, 1, 2, 3, 4, 5 },
        { 1, 1245494, 0, 1, 2, 3, 4, 5, 6 },
        { 2, 1245539 },
        { 3, 10 }
    };
    /**
     * These four values continue the run of rewardTexts, whose last value is 154.
     */
    public static final int[] frameIds = { 155, 156, 157, 158 };
    /**
     * Entry 0 is -1, while entries 1 to 10 run from 145 to 154, so entry i equals 144 + i for i of
     * 1 or more.
     */
    public static final int[] rewardTexts = {
        -1, 145, 146, 147, 148, 149, 150, 151, 152, 153, 154
    };
    /**
     * Values 140, 139, 138 and 136 each appear twice, so the array cannot be inverted into a
     * one-to-one map from value to position.
     */
    public static final int[] keys = {
        141, 140, 139, 138, 137, 136, 135, 134, 129, 130,
        131, 132, 142, 140, 139, 138, 136
    };

    static {
        int[][] emptyMasks = {
            { -1, -1, -1, -1 },
            { -1, -1, -1, -1 },
            { -1, -1, -1, -1 }
        };
    }

    /**
     * bricksA through bricksP are private 3×4 tables, so outside code reaches them only through
     * brickSprites.
     */
    private static int[][] bricksA = {
        {
            131425, 131290, 131127, 131489
        },
        {
            131284, 131382, 131302, 131173
        },
        {
            131199, 131154, 131463, 131296
        }
    };
    private static int[][] bricksB = {
        {
            131315, 131486, 131398, 131257
        },
        {
            131113, 131230, 131327, 131181
        },
        {
            131432, 131399, 131304, 131383
        }
    };
    private static int[][] bricksC = {
        {
            131360, 131404, 131193, 131152
        },
        {
            131226, 131179, 131191, 131362
        },
        {
            131101, 131444, 131277, 131262
        }
    };
    private static int[][] bricksD = {
        {
            131131, 131278, 131203, 131500
        },
        {
            131394, 131333, 131210, 131166
        },
        {
            131308, 131150, 131310, 131346
        }
    };
    private static int[][] bricksE = {
        {
            131194, 131256, 131276, 131114
        },
        {
            131320, 131357, 131138, 131324
        },
        {
            131462, 131373, 131241, 131493
        }
    };
    private static int[][] bricksF = {
        {
            131325, 131130, 131168, 131170
        },
        {
            131334, 131151, 131245, 131430
        },
        {
            131306, 131363, 131233, 131225
        }
    };
    private static int[][] bricksG = {
        {
            131300, 131332, 131227, 131449
        },
        {
            131186, 131471, 131389, 131407
        },
        {
            131371, 131253, 131214, 131239
        }
    };
    private static int[][] bricksH = {
        {
            131270, 131415, 131143, 131237
        },
        {
            131434, 131293, 131461, 131298
        },
        {
            131146, 131287, 131494, 131378
        }
    };
    private static int[][] bricksI = {
        {
            131188, 131453, 131204, 131222
        },
        {
            131200, 131431, 131367, 131105
        },
        {
            131198, 131117, 131109, 131321
        }
    };
    private static int[][] bricksJ = {
        {
            131137, 131148, 131402, 131388
        },
        {
            131157, 131162, 131110, 131235
        },
        {
            131417, 131149, 131301, 131468
        }
    };
    private static int[][] bricksK = {
        {
            131379, 131465, 131120, 131495
        },
        {
            131318, 131126, 131178, 131099
        },
        {
            131139, 131219, 131249, 131516
        }
    };
    private static int[][] bricksL = {
        {
            131252, 131479, 131437, 131175
        },
        {
            131274, 131265, 131121, 131289
        },
        {
            131342, 131216, 131385, 131273
        }
    };
    private static int[][] bricksM = {
        {
            131103, 131314, 131129, 131435
        },
        {
            131426, 131485, 131254, 131390
        },
        {
            131123, 131240, 131297, 131155
        }
    };
    private static int[][] bricksN = {
        {
            131136, 131107, 131153, 131144
        },
        {
            131218, 131140, 131331, 131208
        },
        {
            131232, 131135, 131163, 131134
        }
    };
    private static int[][] bricksO = {
        {
            131372, 131305, 131142, 131422
        },
        {
            131348, 131455, 131165, 131115
        },
        {
            131196, 131156, 131339, 131481
        }
    };
    private static int[][] bricksP = {
        {
            131413, 131215, 131521, 131439
        },
        {
            131537, 131450, 131349, 131337
        },
        {
            131182, 131250, 131125, 131269
        }
    };
    /**
     * Jagged: the first two rows hold two values and the last holds four, so row length must be
     * read rather than assumed.
     */
    public static final int[][] blockSprites = {
        {
            131294, 131211
        },
        {
            131452, 131313
        },
        {
            131285, 131326, 131192, 131365
        }
    };
    public static final int[] itemSprites = {
        131540, 131474, 131340
    };
    /**
     * Five groups of four-value rows, holding 7, 3, 2, 1 and 1 rows. This is the same shape as the
     * stages of brickSprites.
     */
    public static final int[][][] stageColors = {
        {
            {
                4393218, 10950403, 6294786, 10950403
            },
            {
                7616768, 13926144, 245257472, 13991936
            },
            {
                7234816, 13878016, 9997056, 13943552
            },
            {
                2243072, 5674496, 3299072, 5740544
            },
            {
                18257, 43966, 26742, 44479
            },
            {
                76864, 226471, 148319, 226728
            },
            {
                5644170, 10714818, 4132459, 10453689
            }
        },
        {
            {
                4393218, 10950403, 6294786, 10950403
            },
            {
                2243072, 5674496, 3299072, 5740544
            },
            {
                1310779, 3211474, 1900699, 2293937
            }
        },
        {
            {
                4393218, 10950403, 6294786, 10950403
            },
            {
                5644170, 10714818, 4132459, 10453689
            }
        },
        {
            {
                986895, 2763306, 1513239, 2829099
            }
        },
        {
            {
                6273741, 1662582, 6339022, 1530739
            }
        }
    };
    /**
     * Rows 0 to 2 repeat the first row of stageColors groups 0 to 2, and row 3 repeats group 3's only
     * row. They are separate array literals, so editing one table leaves the other unchanged.
     */
    public static final int[][] portalColors = {
        {
            4393218, 10950403, 6294786, 10950403
        },
        {
            4393218, 10950403, 6294786, 10950403
        },
        {
            4393218, 10950403, 6294786, 10950403
        },
        {
            986895, 2763306, 1513239, 2829099
        }
    };
    /**
     * Red, green and blue components, one colour per row, each within 0 to 255. A larger component
     * would carry into the next channel when packed below.
     */
    private static int[][] rgbBase = {
        {
            129, 94, 72
        },
        {
            84, 52, 28
        },
        {
            71, 42, 18
        },
        {
            129, 94, 72
        }
    };
    /**
     * Packs each rgbBase row into 0xRRGGBB form: row 0 gives 129 × 65536 + 94 × 256 + 72 =
     * 8478280, which is 0x815E48. Rows 0 and 3 are equal, so their packed values are too. The
     * values are fixed when the class loads and do not follow later writes to rgbBase.
     */
    public static final int[] rgbPacked = {
        ((rgbBase[0][0] * 0x10000) + (rgbBase[0][1] * 0x100) + rgbBase[0][2]),
        ((rgbBase[1][0] * 0x10000) + (rgbBase[1][1] * 0x100) + rgbBase[1][2]),
        ((rgbBase[2][0] * 0x10000) + (rgbBase[2][1] * 0x100) + rgbBase[2][2]),
        ((rgbBase[3][0] * 0x10000) + (rgbBase[3][1] * 0x100) + rgbBase[3][2])
    };
    /**
     * Twenty-four pairs, the same count as levelSpeeds. They are drawn from five distinct pairs
     * that recur in varying order.
     */
    public static final int[][] regions = {
        {
            257275, 165880
        },
        {
            11740663, 167159
        },
        {
            56296, 78716
        },
        {
            15201536, 178935
        },
        {
            11740663, 167159
        },
        {
            257275, 165880
        },
        {
            56296, 78716
        },
        {
            457098, 11006
        },
        {
            257275, 165880
        },
        {
            56296, 78716
        },
        {
            11740663, 167159
        },
        {
            15201536, 178935
        },
        {
            56296, 78716
        },
        {
            11740663, 167159
        },
        {
            257275, 165880
        },
        {
            457098, 11006
        },
        {
            257275, 165880
        },
        {
            11740663, 167159
        },
        {
            56296, 78716
        },
        {
            15201536, 178935
        },
        {
            11740663, 167159
        },
        {
            257275, 165880
        },
        {
            56296, 78716
        },
        {
            457098, 11006
        }
    };

    static {
        int[][] bounds = {
            { 11, 0, 27 },
            { 150, 4, 171 }
        };
    }

    public static final int[] cursors = {
        720923, 9831595
    };
    public static final int[][] frames = {
        {
            15794425, 3997764, 8519819, 3997765
        },
        {
            12582400, 1731329, 5807872, 1205762
        },
        {
            14156290, 0, 6881537, 197122
        }
    };

    static {
        int[][][] maskSet = { groupMasks, groupMasks, groupMasks, groupMasks };
    }

    /**
     * Indexed by stage, then row, then column, each entry giving a 3×4 bricks table. Stage 0 has
     * seven rows, stage 1 three, stage 2 two, and stages 3 and 4 one each. Entries are shared
     * references, so stage 0 row 0 points at bricksA twice, and a write through either slot
     * changes bricksA everywhere it appears.
     */
    public static final int[][][][][] brickSprites = {
        {
            {
                bricksB, bricksA, bricksA, bricksC
            },
            {
                bricksC, bricksB, bricksB, bricksD
            },
            {
                bricksA, bricksD, bricksD, bricksC
            },
            {
                bricksC, bricksD, bricksD, bricksA
            },
            {
                bricksE, bricksD, bricksD, bricksA
            },
            {
                bricksA, bricksD, bricksD, bricksF
            },
            {
                bricksE, bricksD, bricksD, bricksF
            }
        },
        {
            {
                bricksG, bricksH, bricksG, bricksH
            },
            {
                bricksI, bricksJ, bricksI, bricksJ
            },
            {
                bricksJ, bricksK, bricksJ, bricksK
            }
        },
        {
            {
                bricksL, bricksL, bricksM, bricksM
            },
            {
                bricksM, bricksM, bricksN, bricksN
            }
        },
        {
            {
                bricksO, bricksO, bricksO, bricksO
            }
        },
        {
            {
                bricksP, bricksP, bricksP, bricksP
            }
        }
    };
    /**
     * Mutable, not final, so writes from other code persist for the rest of the run. arcadeSpeedUpTime
     * starts equal to campaignSpeedUpTime, and survivalSpeedUpTime is half of it.
     */
    public static int campaignSpeedUpTime = 60000;
    public static int arcadeSpeedUpTime = 60000;
    public static int survivalSpeedUpTime = 30000;

    static {
        // Static initializers execute in source order, so this call runs after the tables above
        // and before the speed fields below. Its return value is discarded here.
        MathUtil.scale();
    }

    /**
     * Each speed scales a base integer by MathUtil.scale() / 4096, multiplying before the shift so
     * truncation happens only once. With a scale of 4096, baseSpeed is 50; with 2048 it is 25, and
     * minSpeed becomes 5 × 2048 >> 12 = 2, losing the half.
     */
    public static int baseSpeed = (50 * MathUtil.scale()) >> 12;
    public static int minSpeed = (5 * MathUtil.scale()) >> 12;
    /**
     * Twenty-four entries, the same count as the rows of regions.
     */
    public static final int[] levelSpeeds = {
        15, 15, 16, 16, 21, 22, 23, 23, 15, 18, 18, 17, 17, 9, 19, 19, 10, 20,
        20, 20, 20, 12, 10, 9
    };
    public static int speedStep = (5 * MathUtil.scale()) >> 12;
    public static int survivalSpeedStep = (7 * MathUtil.scale()) >> 12;
    public static int survivalMaxSpeed = (70 * MathUtil.scale()) >> 12;
    public static int maxSpeed = (100 * MathUtil.scale()) >> 12;
    /**
     * 1000 × scale exceeds the int range once MathUtil.scale() returns more than 2147483, and the
     * shift then works on a wrapped value.
     */
    public static int boostSpeed = (1000 * MathUtil.scale()) >> 12;
    public static int roundDuration = 120;
    /**
     * Five ascending values, matching the number of stages in brickSprites.
     */
    public static final int[] scores = { 10000, 50000, 100000, 175000, 300000 };

}
