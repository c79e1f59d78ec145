<?xml version="1.0" encoding="UTF-8"?>
<!-- The shared part of team_lineup.xslt and its variants, which import this and set its variables -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="plain.xslt"/>

	<!-- The variants import this template: numbers adds the players' numbers, consent a signature -->
	<xsl:variable name="numbers" select="false()"/>
	<xsl:variable name="consent" select="false()"/>

	<xsl:template match="/Report" mode="body">
		<xsl:for-each select="$clubs/Teams/Team">
			<xsl:call-template name="heading">
				<xsl:with-param name="text" select="concat(../../@name, ', ', @name, ' (', @categoryName, ')')"/>
				<xsl:with-param name="break" select="position() &gt; 1"/>
			</xsl:call-template>
			<xsl:choose>
				<xsl:when test="$numbers">
					<xsl:call-template name="table">
						<xsl:with-param name="rows" select="Players/Player"/>
						<xsl:with-param name="cols" select="'shirtNbr name birthDate'"/>
						<xsl:with-param name="widths" select="'1 6 2'"/>
						<xsl:with-param name="heads">Nr|Spelare|Född</xsl:with-param>
					</xsl:call-template>
				</xsl:when>
				<xsl:otherwise>
					<xsl:call-template name="table">
						<xsl:with-param name="rows" select="Players/Player"/>
						<xsl:with-param name="cols" select="'name birthDate'"/>
						<xsl:with-param name="widths" select="'6 2'"/>
						<xsl:with-param name="heads">Spelare|Född</xsl:with-param>
					</xsl:call-template>
				</xsl:otherwise>
			</xsl:choose>
			<xsl:call-template name="table">
				<xsl:with-param name="rows" select="Admins/Admin"/>
				<xsl:with-param name="cols" select="'name role phone email'"/>
				<xsl:with-param name="widths" select="'4 2 2 3'"/>
				<xsl:with-param name="heads">Ledare|Roll|Telefon|E-post</xsl:with-param>
			</xsl:call-template>
			<xsl:if test="$consent">
				<fo:block space-before="0.5cm">Spelarna och deras målsmän har godkänt att delta i laget.</fo:block>
				<fo:block space-before="1.5cm">Underskrift lagledare: ______________________________</fo:block>
			</xsl:if>
		</xsl:for-each>
	</xsl:template>
</xsl:stylesheet>
