<?xml version="1.0" encoding="UTF-8"?>
<?name Stoppkort?>
<?description Avstängning av en spelare och matcherna den gäller?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/plain.xslt"/>
	<xsl:variable name="title">Stoppkort</xsl:variable>

	<xsl:template match="/Report" mode="body">
		<xsl:for-each select="TournamentPenalty">
			<xsl:call-template name="fields">
				<xsl:with-param name="cols" select="'cupName Team/clubName Team/category Player/name Player/shirtNr'"/>
				<xsl:with-param name="heads">Cup|Lag|Klass|Spelare|Tröjnummer</xsl:with-param>
			</xsl:call-template>
			<xsl:call-template name="heading">
				<xsl:with-param name="text">Avstängd i matcherna</xsl:with-param>
			</xsl:call-template>
			<xsl:call-template name="table">
				<xsl:with-param name="rows" select="Matches/Match"/>
				<xsl:with-param name="chrono" select="true()"/>
				<xsl:with-param name="cols" select="'nr date time arena teams'"/>
				<xsl:with-param name="widths" select="'1 2 1 2 6'"/>
				<xsl:with-param name="heads">Nr|Datum|Tid|Plan|Match</xsl:with-param>
			</xsl:call-template>
		</xsl:for-each>
	</xsl:template>
</xsl:stylesheet>
