<?xml version="1.0" encoding="UTF-8"?>
<?name Slutspel?>
<?description Slutspelets matcher omgång för omgång?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/plain.xslt"/>

	<xsl:template match="/Report" mode="body">
		<xsl:for-each select="Playoff | Conference | League | Matches">
			<xsl:call-template name="heading">
				<xsl:with-param name="text" select="concat(@category, ' ', @name, @title)"/>
				<xsl:with-param name="break" select="position() &gt; 1"/>
			</xsl:call-template>
			<xsl:call-template name="table">
				<xsl:with-param name="rows" select="descendant-or-self::Matches/Match"/>
				<xsl:with-param name="chrono" select="true()"/>
				<xsl:with-param name="cols" select="'roundName nr date time arena teams result'"/>
				<xsl:with-param name="widths" select="'2 1 2 1 2 6 2'"/>
				<xsl:with-param name="heads">Omgång|Nr|Datum|Tid|Plan|Match|Resultat</xsl:with-param>
			</xsl:call-template>
		</xsl:for-each>
	</xsl:template>
</xsl:stylesheet>
