<?xml version="1.0" encoding="UTF-8"?>
<?name Serier?>
<?description Varje serie med tabell och matcher?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/plain.xslt"/>

	<xsl:template match="/Report" mode="body">
		<xsl:for-each select="League">
			<xsl:call-template name="heading">
				<xsl:with-param name="text" select="concat(@category, ' ', @name)"/>
				<xsl:with-param name="break" select="position() &gt; 1"/>
			</xsl:call-template>
			<xsl:call-template name="fields">
				<xsl:with-param name="cols" select="'edition sport weekTime arena'"/>
				<xsl:with-param name="heads">Upplaga|Sport|Speltid|Plan</xsl:with-param>
			</xsl:call-template>
			<fo:block space-after="0.3cm"/>
			<xsl:call-template name="table">
				<xsl:with-param name="rows" select="ResultTable/Team"/>
				<xsl:with-param name="cols" select="'rank name played won tied lost goalsWon goalsLost goalDiff points'"/>
				<xsl:with-param name="widths" select="'1 6 1 1 1 1 1 1 1 1'"/>
				<xsl:with-param name="heads">Plac|Lag|S|V|O|F|GM|IM|+/-|P</xsl:with-param>
			</xsl:call-template>
			<xsl:call-template name="table">
				<xsl:with-param name="rows" select="Matches/Match"/>
				<xsl:with-param name="chrono" select="true()"/>
				<xsl:with-param name="cols" select="'nr date time arena teams result'"/>
				<xsl:with-param name="widths" select="'1 2 1 2 6 2'"/>
				<xsl:with-param name="heads">Nr|Datum|Tid|Plan|Match|Resultat</xsl:with-param>
			</xsl:call-template>
		</xsl:for-each>
	</xsl:template>
</xsl:stylesheet>
