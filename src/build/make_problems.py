#!/usr/bin/env python3
"""Writes src/main/assets/problems.db, the problems database that ProblemTable reads.

How the rows were made: the mates in 1 of the first three packs are short positions
composed by hand after classic patterns (back rank, smothered, Arabian, Anastasia,
scholar's and fool's mate, a promotion). The mates in 1 of the daily packs and all
mates in 2 and 3 are positions found by a seeded random
search over small legal positions, kept only where Stockfish 15.1 found exactly one
key that mates in N. The defence stored is the one Stockfish holds out longest with
(every defence in two problems), and every other mating move at a step is stored as
a variation; one wrong try is stored, marked "?", with its reply. Outside this
script, every start position was checked legal, every stored line to force mate
against every defence and to end in mate, and the key to be the only one (by full
search for mates in 1 and 2). Ratings were set by hand: mates in 1 at 1200-1399,
mates in 2 at 1400-1999, mates in 3 at 2000 and up; the sample pack (6160) is the
one DailyProblemCache leaves out of the daily problems; it has more than the 21
problems ProductSelector keeps back as recently played, so rated mode on it goes on.

Tables, as ProblemTable queries them:
  TR(id, k = pack id, i = index in the pack from 0, e = rating, d = problem bytes)
  TC(m = pack id as text, p = big-endian uint16 rating per problem, a = first id)
d is PositionReader's bit format (bits taken lowest first in each byte, values
written most significant bit first): 64 occupancy bits over square = file * 8 + row
(row 0 = rank 8), a side bit (1 = White), per piece 3 type bits (1 P, 2 B, 3 N,
4 R, 5 Q, 6 K) and a colour bit (1 = White); then per move a 0 bit, from (7 bits),
to (7 bits), a mark bit and, if set, 1 = good (NAG 147) or 0 = bad (NAG 148);
"1 0" opens a variation, "1 1" closes it. Zero bits pad the last byte.

Solutions are written as from-to squares (e7e8q: a pawn promotes, to a queen, the
only piece the format gives), "!" or "?" marks a move good or bad, and
"(...)" after a move holds an alternative to it, as in PGN.

Usage: python3 src/build/make_problems.py [output.db]   (Python 3 standard library)
"""
import os
import sqlite3
import sys

PIECES = {'p': 1, 'b': 2, 'n': 3, 'r': 4, 'q': 5, 'k': 6}

# (pack id, pack key, [(rating, FEN placement, side to move, solution)])
PACKS = [
    (6160, 'sample_mates', [
        (1200, '6k1/5ppp/8/8/8/8/5PPP/3R2K1', 'w', 'd1d8'),
        (1240, 'k7/2P5/1K6/8/8/8/8/8', 'w', 'c7c8q'),
        (1280, '2k5/8/2K5/8/8/8/8/R6R', 'w', 'a1a8 (h1h8)'),
        (1320, 'r1bqkb1r/pppp1ppp/2n2n2/4p2Q/2B1P3/8/PPPP1PPP/RNB1K1NR', 'w', 'h5f7'),
        (1450, 'k4N2/8/pP1QK3/3P4/5r2/6b1/8/8', 'w', 'd6c6 a8b8 f8d7'),
        (1550, '4b3/3k4/1P2p3/4p3/1R2P1K1/Q5P1/8/8', 'w', 'a3a7 d7c6 a7c7'),
        (1650, 'k7/pq6/5P2/3R1PKP/8/8/1R6/8', 'w', 'd5d8 b7b8 b2b8 (d8b8)'),
        (1750, '8/7k/P6p/5Pp1/6Pq/6Q1/1B6/5K2', 'w', 'g3c7 h7g8 c7g7'),
        (1260, '7k/8/6K1/8/8/8/8/1Q6', 'w', 'b1b8'),
        (1420, '7k/6p1/8/2N5/5R2/8/8/3Q2K1', 'w', 'f4f8 h8h7 d1h5'),
        (1480, '8/7k/1K5p/5R1p/5P2/1N1r2Q1/8/8', 'w', 'f5f7 h7h8 g3g7'),
        (1500, '8/5k2/P1N1p2r/5P2/3B4/Q7/6K1/8', 'w', 'a3e7 f7g8 e7g7'),
        (1520, '3k4/3p4/3p4/5PP1/1Q2br2/3N4/2K4R/8', 'w', 'b4b8 d8e7 h2h7'),
        (1580, '2k5/1p1p4/1R1p4/3P4/5P2/Q1K5/3P4/8', 'w', 'a3a8 c8c7 b6b7'),
        (1600, 'k7/8/pp6/1P3r2/8/NnR2PQP/7K/8', 'w', 'c3c8 a8a7 g3c7 (g3b8)'),
        (1620, '5k2/RQ2p3/P3P3/8/4N3/2q5/1P6/5K2', 'w', 'b7e7 f8g8 e7d8 (e7e8)'),
        (1680, '4k3/3p4/4p3/5Qr1/K7/8/8/1R5N', 'w', 'b1b8 e8e7 f5f8'),
        (1700, '1k3q2/2p5/5P2/8/8/R7/6K1/Q7', 'w', 'a3a8 b8b7 a1a6'),
        (1780, 'k7/p7/p1P4R/b7/8/2R5/8/3K4', 'w', 'h6h8 a5d8 h8d8'),
        (1820, '6r1/k6b/pp5P/QR4P1/8/8/5K2/8', 'w', 'a5b6 a7a8 b6a6 (b6b7)'),
        (1850, '6k1/1R5p/6pP/8/6q1/7Q/8/5K2', 'w', 'h3g4 g6g5 g4c8'),
        (1900, 'k7/p7/p2K4/8/3PPQ2/n7/8/1B6', 'w', 'd6c6 a6a5 f4f8'),
        (1950, '6nk/7p/7p/2P5/8/2K5/Q4R2/8', 'w', 'f2f8 h6h5 f8g8 (a2g8)'),
        (2100, 'k7/p7/p2K4/n4R2/3B4/8/8/8', 'w', 'd6c7 a5c6 f5f8 (c7c6 a6a5 f5f8) c6b8 f8b8'),
    ]),
    (6161, 'first_mates', [
        (1250, '6rk/6pp/7N/8/8/8/6PP/6K1', 'w', 'h6f7'),
        (1280, '7k/8/6K1/8/8/8/8/R7', 'w', 'a1a8 (a1a7? h8g8)'),
        (1310, '3r2k1/5ppp/8/8/8/8/5PPP/6K1', 'b', 'd8d1'),
        (1340, 'rnbqkbnr/pppp1ppp/8/4p3/6P1/5P2/PPPPP2P/RNBQKBNR', 'b', 'd8h4'),
        (1370, '7k/7p/5N2/8/8/8/8/6RK', 'w', 'g1g8'),
        (1395, '5r2/4Nppk/8/8/8/R7/8/6K1', 'w', 'a3h3'),
        (1420, '8/k7/ppK2R2/p7/P7/1q1R2PP/8/8', 'w', 'd3d7 a7b8 (a7a8 f6f8) f6f8'),
        (1450, 'kb6/8/p2P1K2/8/B7/8/5P2/Q7', 'w', 'a4c6 a8a7 a1d4'),
        (1480, '4k3/4p3/4p2Q/2N1B3/2nrP3/P2P4/8/5K2', 'w', 'h6g6 e8f8 c5e6'),
        (1510, 'k7/8/p7/7P/4PB1P/5K1Q/8/8', 'w', 'h3c8 a8a7 f4e3 (c8b8)'),
        (1550, '4k3/5p2/4p3/2N5/3B4/3R4/5P2/4K3', 'w', 'd4f6 e6e5 (e8f8 d3d8) d3d8'),
        (1590, '7R/kB6/1pq5/1p6/8/8/6N1/1K6', 'w', 'b7c6 b5b4 h8a8'),
    ]),
    (6162, 'deep_mates', [
        (1620, '7k/1Q4p1/6pp/8/3NP3/P3K3/2P5/8', 'w', 'd4e6 g6g5 b7g7'),
        (1680, '8/7k/6pP/6pp/7Q/8/2P5/1K2N3', 'w', 'h4d4 g5g4 d4g7'),
        (1740, 'k7/1p6/8/1P6/4RP2/4K2B/8/8', 'w', 'b5b6 a8b8 e4e8'),
        (1800, '7k/5n1p/6pp/3QR1P1/8/8/6K1/8', 'w', 'd5f7 h6h5 e5e8 (f7f8)'),
        (1870, '6k1/7n/6pQ/8/8/8/1R1K4/7N', 'w', 'b2b7 g6g5 h6g7'),
        (1950, '8/k7/p3n3/p7/P3R1K1/1Q6/8/8', 'w', 'e4e6 a7a8 e6a6'),
        (2020, '1k5b/p7/K5P1/2R3R1/1P6/8/8/8', 'w', 'g6g7 h8g7 g5g7 b8a8 c5c8 (g7g8)'),
        (2080, '4k3/4p3/1K2p3/1P6/5Rr1/8/5R1P/8', 'w', 'f4f8 e8d7 f2d2 g4d4 d2d4'),
        (2140, '1Rb3k1/8/7p/3K4/6NP/1r6/8/1Q6', 'w', 'b1g6 g8f8 b8c8 f8e7 g6e6 (g6g7) (g6h7) (g6e8)'),
        (2200, '8/k7/p7/1p6/1Q2KR2/2P5/8/8', 'w', 'b4e7 a7b6 f4f6 b6a5 e7a3 (e7b4)'),
        (2260, '1k4B1/2p5/Qp4b1/8/8/2P1K3/8/8', 'w', 'g8d5 c7c6 a6b6 b8c8 d5e6'),
        (2330, '2k2n2/8/1pB5/8/8/8/8/2K3Q1', 'w', 'g1b6 f8e6 b6b7 c8d8 b7d7'),
        (2400, '8/7k/2r1PBpp/Q6P/7b/6P1/8/6K1', 'w', 'a5a7 c6c7 a7c7 h7g8 c7f7 (c7g7)'),
    ]),
    # The daily levels (products daily_1..3), two problems each in the level's rating band.
    (6163, 'daily_1', [
        (1300, '8/1pB4k/7P/8/3Q4/b7/Kn6/8', 'w', 'd4g7'),
        (1360, '8/1p6/3n2K1/4B1R1/7k/8/2R5/8', 'w', 'c2h2'),
    ]),
    (6164, 'daily_2', [
        (1450, '7k/8/8/5K1p/5R2/8/8/6R1', 'w', 'f4h4 h8h7 h4h5'),
        (1520, '8/8/3p4/8/Q5P1/7K/8/6k1', 'w', 'h3g3 g1f1 a4d1'),
    ]),
    (6165, 'daily_3', [
        (1700, 'K2B4/1P4p1/4Q3/5R2/8/k7/7b/8', 'w', 'f5b5 a3a4 e6b3 (e6a6)'),
        (1850, '8/4k3/7K/3Q1p2/8/8/8/1Q6', 'w', 'b1f5 e7e8 d5d7 (f5f7)'),
    ]),
]


def square(name):
    return (ord(name[0]) - ord('a')) * 8 + (8 - int(name[1]))


def parse_line(tokens, pos):
    """Children of the current position: [(move, mark, children)]."""
    if pos >= len(tokens) or tokens[pos] == ')':
        return [], pos
    token = tokens[pos]
    mark = token[-1] if token[-1] in '!?' else ''
    node = (token.rstrip('!?'), mark, [])
    siblings = [node]
    pos += 1
    while pos < len(tokens) and tokens[pos] == '(':
        alternatives, pos = parse_line(tokens, pos + 1)
        if tokens[pos] != ')':
            raise ValueError('missing )')
        siblings.extend(alternatives)
        pos += 1
    children, pos = parse_line(tokens, pos)
    node[2].extend(children)
    return siblings, pos


def parse_solution(text):
    tokens = text.replace('(', ' ( ').replace(')', ' ) ').split()
    children, pos = parse_line(tokens, 0)
    if pos != len(tokens):
        raise ValueError('unbalanced: ' + text)
    return children


class BitWriter:
    def __init__(self):
        self.out = bytearray()
        self.count = 0

    def bit(self, value):
        if self.count % 8 == 0:
            self.out.append(0)
        if value:
            self.out[-1] |= 1 << (self.count % 8)
        self.count += 1

    def bits(self, value, n):
        for i in range(n - 1, -1, -1):
            self.bit((value >> i) & 1)


def write_moves(w, children):
    # Every child but the last goes in a variation, so the first stays the main line.
    for index, (move, mark, grandchildren) in enumerate(children):
        last = index == len(children) - 1
        if not last:
            w.bit(1)
            w.bit(0)
        if len(move) == 5 and move[4] != 'q':
            raise ValueError('only queen promotions: ' + move)
        w.bit(0)
        w.bits(square(move[0:2]), 7)
        w.bits(square(move[2:4]), 7)
        w.bit(mark != '')
        if mark:
            w.bit(mark == '!')
        write_moves(w, grandchildren)
        if not last:
            w.bit(1)
            w.bit(1)


def encode(placement, side, solution):
    board = {}
    for row, rank in enumerate(placement.split('/')):
        file = 0
        for ch in rank:
            if ch.isdigit():
                file += int(ch)
            else:
                board[file * 8 + row] = ch
                file += 1
    w = BitWriter()
    for sq in range(64):
        w.bit(sq in board)
    w.bit(side == 'w')
    for sq in range(64):
        if sq in board:
            w.bits(PIECES[board[sq].lower()], 3)
            w.bit(board[sq].isupper())
    write_moves(w, parse_solution(solution))
    return bytes(w.out)


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    path = sys.argv[1] if len(sys.argv) > 1 else os.path.join(here, '..', 'main', 'assets', 'problems.db')
    if os.path.exists(path):
        os.remove(path)
    db = sqlite3.connect(path)
    db.execute('CREATE TABLE TR (id INTEGER PRIMARY KEY, k INTEGER, i INTEGER, e INTEGER, d BLOB)')
    db.execute('CREATE TABLE TC (m TEXT, p BLOB, a INTEGER)')
    next_id = 1
    for pack_id, key, problems in PACKS:
        ratings = bytearray()
        for index, (rating, placement, side, solution) in enumerate(problems):
            db.execute('INSERT INTO TR VALUES (?, ?, ?, ?, ?)',
                       (next_id + index, pack_id, index, rating, encode(placement, side, solution)))
            ratings += rating.to_bytes(2, 'big')
        db.execute('INSERT INTO TC VALUES (?, ?, ?)', (str(pack_id), bytes(ratings), next_id))
        next_id += len(problems)
    db.commit()
    db.execute('VACUUM')
    db.close()


if __name__ == '__main__':
    main()
